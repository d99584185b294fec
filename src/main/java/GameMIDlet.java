import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that owns the single game thread, frame timing and the start menu. The game thread
 * updates the game and requests frames, while the platform thread paints and delivers keys and
 * commands.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameScreenListener {
	// ////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////// TIMING SYSTEM ///////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	/** game instance */
	private static GameMIDlet instance;

	/** screen width */
	public static int screenWidth;

	/** screen height */
	public static int screenHeight;

	/** total elapsed time */
	private int elapsedTime = -1;

	/** last system time */
	private long lastTime = -1;

	/** index of current frame */
	private int frameIndex = -1;

	/** array of frame times */
	private int[] frameTimes = null;

	/** smoothed time delta */
	private int smoothedDelta = -1;

	// ////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////// GAME SCREEN ///////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	/** current game screen */
	private GameScreenListener currentScreen = null;

	// ////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////// COMPONENTS ///////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	/** game host to interact with j2me */
	protected Host canvas = null;

	/** game sound manager */
	protected ScreenListener soundPlayer = null;

	/** game vibrator manager */
	protected SumeaVibra vibra = null;

	/** the input controller */
	protected ScreenController session = null;

	/** high score manager */
	protected SumeaHighScoreManager highScores = null;

	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////// GAME FLAGS ////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////

	/** is game destroyed */
	private boolean destroyed = false;

	/** is game initialized */
	private boolean initialized = false;

	/** is game destroying */
	private boolean destroying = false;

	/** is game paused */
	private boolean paused = false;

	/** resources released */
	private boolean resourcesReleased = false;

	/** dirty screen */
	private boolean dirty = false;

	/** is game in rendering state */
	private boolean rendering = false;

	/** is a frame painted since the last update */
	private boolean needsRender = false;

	/** is game started */
	private boolean started = false;

	// ////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////// BEGIN GAME MENU ///////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////

	/** current game state in start menu */
	public int menuState = -1;

	/** command executed in the menu */
	private Command pendingCommand = null;

	/**
	 * is command handling ready<br>
	 */
	private boolean menuBuilt = false;

	/**
	 * first command<br>
	 */
	private Command selectCommand = null;

	/**
	 * last command<br>
	 */
	private Command backCommand = null;

	private int selectedIndex;

	private int itemCount;

	String[] itemNames = null;

	private boolean itemsLoaded = false;

	/** game thread looper */
	private Thread gameThread = null;

	// ////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////// END OF GAME MENU ///////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * The constructor of the application
	 * 
	 */
	public GameMIDlet() {
		// //////////////////////////////////////////////////////////
		// Firstly, initialize the game instance
		// //////////////////////////////////////////////////////////
		try {
			// Any failure below is swallowed, so fields set after the failing step stay null.
			instance = this;
			// initialize the frame time record
			frameTimes = new int[8];
			// frameTimes must exist before resetTiming fills it.
			resetTiming();

			// //////////////////////////////////////////////////////////////////
			// create game host to interact with j2me
			// //////////////////////////////////////////////////////////////////
			canvas = ObjectFactory.createScreen();
			// Screen size is read once into statics, so later size changes are not picked up.
			screenWidth = ((Canvas) canvas).getWidth();
			screenHeight = ((Canvas) canvas).getHeight();

			// //////////////////////////////////////////////////////////////////
			// create sound player
			// //////////////////////////////////////////////////////////////////
			soundPlayer = ObjectFactory.createSoundPlayer();

			SettingsStore.setAttr(11, 1);

			// ////////////////////////////////////////////////////////////////
			// create input session
			// /////////////////////////////////////////////////////////////
			session = new ScreenController(canvas);

			// load preferences
			SettingsStore.load();

			// load game resources
			ResourceLoader.init();
			// only one language available
			if (ResourceLoader.loadLocaleNames().length == 1) {
				// loadLocaleNames depends on locales, which init sets. init in turn
				// needs SettingsStore loaded first, because it loads the text table chosen by
				// setting 13.
				SettingsStore.setAttr(13, 1);
			}
			// initialize the renderer
			Renderer.initialize(session.getColors());
			SettingsStore.setAttr(14, 1);
			SettingsStore.setAttr(15, 1);

		} catch (Throwable t) {
		}
	}

	/**
	 * get the game instance
	 * 
	 * @return game instance
	 */
	public static GameMIDlet getInstance() {
		return instance;
	}

	/**
	 * release game assets
	 */
	protected abstract void releaseAssets();

	/**
	 * impl this to create some new objects during initializing
	 */
	protected abstract void initGame();

	/**
	 * resume the game
	 * 
	 */
	protected abstract void onResume();

	/**
	 * pause the game
	 */
	protected abstract void onPause();

	/**
	 * release all game objects
	 */
	protected abstract void releaseAll();

	/**
	 * start the game
	 */
	protected abstract void startGame();

	/**
	 * save all game objects
	 */
	protected abstract void saveAll();

	/**
	 * release resources
	 */
	private void releaseResources() {
		if (!resourcesReleased) {
			releaseAssets();
			ResourceLoader.closeStreams();
			resourcesReleased = true;
		}
	}

	/**
	 * start the game
	 */
	protected void startApp() {
		try {
			// The first call builds the game and later calls resume it. initialized is set last,
			// so a failure during setup leaves it false and the next startApp repeats the setup.
			if (initialized) {
				resumeApp();
			} else {
				started = true;
				SettingsStore.setAttr(12, 1);
				initGame();
				// start the game logic
				startGame();
				// activate the host
				canvas.setGame(this);
				canvas.setActive(true);

				// start running if not yet now
				if (gameThread == null) {
					// The null check keeps a second loop thread from starting when setup is
					// repeated.
					gameThread = new Thread(this);
					gameThread.start();
				}

				initialized = true;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * pause the application
	 * 
	 */
	protected void pauseApp() {
		try {
			// The loop sees paused and exits. Joining waits for that, so onPause does not run
			// alongside an update. Clearing gameThread lets resume start a fresh thread. The
			// interrupt ends a wait in serviceRepaints, which this thread may be keeping from
			// painting when the platform pauses on its event thread.
			paused = true;
			if (gameThread != null) {
				try {
					gameThread.interrupt();
					gameThread.join();
					gameThread = null;
				} catch (Exception ignore) {
				}
			}
			onPause();
		} catch (Throwable t) {
		}
	}

	/**
	 * resume the application from stopping or pausing
	 * 
	 */
	protected void resumeApp() {
		try {
			// menuState -1 means the menu is not active, so the game resumes.
			if (menuState == -1) {
				onResume();
			}
			SettingsStore.changed = true;
			// redrawBackground set to true makes paint draw the background again on the next game
			// frame.
			SettingsStore.redrawBackground = true;
			// The clock restarts so the paused time is not added to elapsedTime as one long delta.
			lastTime = System.currentTimeMillis();

			paused = false;
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
			if (menuState != -1) {
				Renderer.scroll(0);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * destroy the game
	 * 
	 * @param unconditional
	 *            cause the midlet to destroy immediately
	 */
	protected void destroyApp(boolean unconditional) {
		try {
			// destroying records that the platform is already ending the MIDlet, so run must not
			// call notifyDestroyed as well.
			destroying = true;
			destroyed = true;

			if (gameThread != null) {
				try {
					gameThread.join();
					gameThread = null;
				} catch (InterruptedException ignore) {
				}
			}
			// This runs after the loop thread has stopped, so saving does not overlap the last
			// update.
			saveAll();
			releaseAll();
			releaseResources();
		} catch (Throwable t) {

		}
	}

	/**
	 * the main looper of the game
	 * 
	 */
	public void run() {
		// The loop runs until destroyed or paused. Both flags are checked again after each update,
		// so no frame is flushed after such a request.
		try {
			while (true) {
				if (destroyed || paused) {
					break;
				}
				// smoothed frame time
				int iterations = computeFrameTime();

				// defines which screen will be shown
				currentScreen = selectScreen();
				if (currentScreen != null) {
					currentScreen.reset();
					// get next screen now, if it is different from current
					GameScreenListener nextScreen = selectScreen();
					if (currentScreen != nextScreen) {
						if (nextScreen != null) {
							nextScreen.enter();
							// reset timing
							resetTiming();
						}
						// then update the current screen
						currentScreen = nextScreen;
					} else if (currentScreen == session) {
						updateCurrent();
					}
					if (destroyed || paused) {
						break;
					}
					// When the MIDlet itself is the screen (level 1), updateGame is skipped.
					if (currentScreen != this) {
						updateGame(iterations, elapsedTime);
					}

					// reply any actions requested before
					if (needsRender) {
						currentScreen.tick(iterations, elapsedTime);
						needsRender = false;
					}
					flushFrame();
				} else if (started) {
					// check the result of state rendering
					boolean success = updateMenuState(iterations, elapsedTime);
					if (destroyed || paused) {
						break;
					}
					if (success) {
						flushFrame();
					}
				}
				// let other threads run
				// Sleeping lets the platform thread deliver keys and paint between frames, and keeps
				// each frame longer than the whole milliseconds that computeFrameTime counts. A pause
				// interrupts it, and the loop then sees paused.
				try {
					Thread.sleep(20);
				} catch (InterruptedException ignore) {
				}

			}

			soundPlayer.stopAll();
			// The loop was ended by a level 4 request rather than by destroyApp, so the MIDlet
			// saves and releases as destroyApp does and asks the platform to end it. The canvas is
			// deactivated first, so the hide that ending brings does not pause the MIDlet and join
			// this thread from itself.
			if (destroyed && !this.destroying) {
				saveAll();
				releaseAll();
				releaseResources();
				canvas.setActive(false);
				notifyDestroyed();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * flush frame to the screen
	 */
	public void flushFrame() {
		// paint ignores repaints unless rendering is set. serviceRepaints blocks until paint
		// returns, so the flag covers exactly the frame requested here.
		rendering = true;
		((Canvas)canvas).repaint();
		((Canvas)canvas).serviceRepaints();
		rendering = false;
	}

	/**
	 * paint
	 */
	public void paintGame(Graphics graphics) {
		// check if required
		if (!rendering) {
			return;
		}
		// found current screen
		if (currentScreen != null) {
			// current is game
			if (currentScreen != this && SettingsStore.redrawBackground) {
				// draw background
				drawBackground(graphics);
				// redrawBackground acts as a one-shot flag: the background is drawn on the first
				// game frame only, until resume or menu state 1 sets it again.
				SettingsStore.redrawBackground = false;
				SettingsStore.changed = true;
			}
			// render the screen to graphics
			currentScreen.render(graphics, dirty);
		} else if (started) {
			// game not start--- in the menu
			drawMenu(graphics);
		}
		// mark the frame as painted
		needsRender = true;
	}

	/**
	 * notify key is pressed
	 */
	public void onKeyPressed(int keyCode) {
		// record the event
		if (currentScreen != null) {
			// Keys go to the current screen. In the menu only presses are handled, and releases
			// and repeats are dropped.
			currentScreen.keyPressed(keyCode, canvas
					.getGameAction(keyCode));
		} else if (started) {
			handleMenuKey(keyCode, canvas.getGameAction(keyCode));
		}
	}

	/**
	 * notify key is released
	 */
	public void onKeyReleased(int keyCode) {
		// record the event
		if (currentScreen != null) {
			currentScreen.keyReleased(keyCode, canvas
					.getGameAction(keyCode));
		} else if (started) {
			// is in menu?do nothing
		}
	}

	/**
	 * notify key is repeated
	 */
	public void onKeyRepeated(int keyCode) {
		// record the event
		if (currentScreen != null) {
			currentScreen
					.keyRepeated(keyCode, canvas.getGameAction(keyCode));
		} else if (started) {

		}
	}

	/**
	 * notify command is executed
	 */
	public void commandAction(Command command, Displayable screen) {
		if (currentScreen != null) {
			// Commands arrive on the platform thread. In the menu they are only stored, and the
			// game thread consumes them in updateMenuState.
			currentScreen.onCommand(command);
		} else if (started) {
			// save pending command
			pendingCommand = command;
		}
	}

	/**
	 * handle key down(impl this if required)
	 */
	public abstract void keyPressed(int keyCode, int gameAction);

	private void enterMenu() {
		onEnterMenu();
	}

	private void exitMenu() {
		onExitMenu();
	}

	/**
	 * impl this to do something after enter game menu
	 */
	protected abstract void onEnterMenu();

	/**
	 * impl this to do something after exiting the game menu
	 */
	protected abstract void onExitMenu();

	/**
	 * impl this to update the menu
	 * 
	 * @param iterations
	 *            the system iterations count
	 * @param elapsedTime
	 *            total elapsed time
	 * 
	 * @return flag indicates whether should continue the game when it return
	 * 
	 */
	protected abstract boolean updateMenu(int iterations, int elapsedTime);

	/**
	 * render the menu
	 */
	private void drawMenu(Graphics graphics) {
		// State 1 is the language list, 2 is the dialog whose answer enables or disables
		// soundPlayer, and 3 is the subclass menu.
		switch (menuState) {
		case 1:
			SettingsStore.redrawBackground = true;
			SettingsStore.changed = true;
			Renderer.render(graphics);
			break;
		case 2:
			Renderer.render(graphics);
			break;
		case 3:
			renderMenu(graphics);
			break;
		}
	}

	/**
	 * impl this to render the menu
	 * 
	 * @param graphics
	 *            the graphics template
	 */
	protected abstract void renderMenu(Graphics graphics);

	/**
	 * impl this to draw game background
	 * 
	 * @param graphics
	 *            the graphics template
	 */
	protected abstract void drawBackground(Graphics graphics);

	/**
	 * impl this to update game within a time iteration
	 * 
	 * @param iterations
	 *            the iterations for this loop
	 * @param elapsedTime
	 *            total elapsed time
	 */
	protected abstract void updateGame(int iterations, int elapsedTime);

	/**
	 * impl this to update the current screen
	 * 
	 */
	protected abstract void updateCurrent();

	/**
	 * handle key action in the menu
	 * 
	 * @param keyCode
	 *            the key code
	 * @param gameAction
	 *            the corresponding game action of the key code
	 */
	private void handleMenuKey(int keyCode, int gameAction) {

		// switch according to current state
		switch (menuState) {
		case 1:
			if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {

				if (selectedIndex < itemCount - 1) {
					// SettingsStore.selectedItem tracks selectedIndex; the two are set equal when the
					// list is built.
					SettingsStore.selectedItem += 1;
					Renderer.scroll(1);
					// move to next entry
					selectedIndex += 1;
					// replace menu according to current item
					canvas.removeCommand(selectCommand);
					selectCommand = new Command(itemNames[selectedIndex],
							Command.OK, 1);
					// change first command
					canvas.addCommand(selectCommand, null);

				}
			} else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {

				if (selectedIndex > 0) {
					SettingsStore.selectedItem -= 1;
					Renderer.scroll(-1);
					// move to previous entry
					selectedIndex -= 1;
					// replace menu according to current item
					canvas.removeCommand(selectCommand);
					selectCommand = new Command(itemNames[selectedIndex],
							Command.OK, 1);
					// change first command
					canvas.addCommand(selectCommand, null);

				}
			} else if (keyCode == Canvas.KEY_NUM5
					|| gameAction == Canvas.FIRE) {

				// Fire counts as choosing the OK command, and the game thread acts on it at its
				// next update.
				pendingCommand = selectCommand;
			}
			break;
		case 3:
			keyPressed(keyCode, gameAction);
			break;
		}

	}

	/**
	 * the logic of update the game state
	 * 
	 * @param iterations
	 *            the iterations for current screen
	 * @param elapsedTime
	 * 
	 * @return false when the game left the menu, otherwise true
	 */
	private boolean updateMenuState(int iterations, int elapsedTime) {
		boolean success = true;

		switch (menuState) {
		// Entering the menu recurses at once, so state 1 is handled in the same frame.
		case -1:
			enterMenu();
			menuState = 1;
			success = updateMenuState(iterations, elapsedTime);
			break;
		case 1:
			// The language list is shown only on first run; otherwise the menu goes straight to
			// state 2.
			if (SettingsStore.firstRun) {
				if (!itemsLoaded) {
					// read all language names
					String[] languageNames = ResourceLoader.loadLocaleNames();
					itemCount = languageNames.length;
					itemNames = new String[itemCount];
					for (int i = 0; i < itemCount; i++) {
						// Each language's table is loaded in turn to read its own name, so the
						// last language's table stays loaded until a choice is made.
						ResourceLoader.loadStringTable(i);
						itemNames[i] = ResourceLoader
								.getString(Resources.LANGUAGE_NAME_OFFSET);
					}

					// Falls back to the first language when the device locale matches none.
					selectedIndex = ResourceLoader.findLocaleIndex();
					if (selectedIndex == -1) {
						selectedIndex = 0;
					}
					selectCommand = new Command(itemNames[selectedIndex],
							Command.OK, 1);
					// change first command
					canvas.addCommand(selectCommand, null);
					// begin to draw list
					Renderer.showList(
							languageNames.length,
							null,
							-1,
							1,
							0,
							0,
							GameMIDlet.screenWidth,
							GameMIDlet.screenHeight);
					// add all items
					for (int i = 0; i < languageNames.length; i++) {
						Renderer.setItem(
								i,
								null,
								languageNames[i],
								0);
					}
					SettingsStore.selectedItem = selectedIndex;
					itemsLoaded = true;
				} else {
					if (pendingCommand != null) {
						// Only the OK command confirms the choice; any other pending command is
						// dropped.
						if (pendingCommand == selectCommand) {
							// load the table belongs to the language that
							// selected
							ResourceLoader.loadStringTable(selectedIndex);
							// Saved as setting 13 so init loads this table at the next start.
							SettingsStore.saveSetting(13, selectedIndex);
							Renderer.reset();
							canvas.removeCommand(selectCommand);
							selectCommand = null;
							menuState = 2;
						}
						pendingCommand = null;
					}
				}
			} else {
				menuState = 2;
			}
			break;
		case 2:
			if (!menuBuilt) {
				// create related commands for the canvas
				selectCommand = new Command(
						ResourceLoader.getString(Resources.MSC_YES),
						Command.OK, 1);
				backCommand = new Command(
						ResourceLoader.getString(Resources.MSC_NO),
						Command.CANCEL, 1);
				canvas.addCommand(selectCommand, null);
				canvas.addCommand(backCommand, null);
				Image image = ResourceLoader.loadImage(Resources.MSCP_OFFSET, "r");
				// begin to draw image dialog
				Renderer.showImageDialog(
						image,
						-1,
						1,
						0,
						0,
						GameMIDlet.screenWidth,
						GameMIDlet.screenHeight);
				// set the dialog text
				Renderer.setText(ResourceLoader.getString(Resources.MSC_STATEMENT));
				SettingsStore.changed = true;
				menuBuilt = true;
			} else {
				// Any pending command closes the dialog. Only select and back change setting 10,
				// and any other command moves on without saving.
				if (pendingCommand != null) {
					if (pendingCommand == selectCommand) {
						SettingsStore.saveSetting(10, 0);
						if (soundPlayer != null) {
							soundPlayer.setEnabled(true);
						}
					} else if (pendingCommand == backCommand) {
						SettingsStore.saveSetting(10, 1);
						if (soundPlayer != null) {
							soundPlayer.setEnabled(false);
						}
					}
					Renderer.reset();
					canvas.removeCommand(selectCommand);
					canvas.removeCommand(backCommand);
					selectCommand = null;
					backCommand = null;
					menuState = 3;
					// firstRun reset
					SettingsStore.firstRun = false;
				}
			}
			break;

		case 3:
			success = updateMenu(iterations, elapsedTime);
			// A false result leaves the menu. With started false and level 0, selectScreen returns
			// session on the next loop.
			if (!success) {
				exitMenu();
				menuState = -1;
				started = false;
				success = false;
				SettingsStore.setLevel(0);
			}
			break;
		}
		return success;
	}

	/**
	 * reset the iteration timing
	 * 
	 */
	protected void resetTiming() {
		// Eight slots of 40 ms sum to 320, so the first average is 40 ms.
		elapsedTime = 0;
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 40;
		}
		smoothedDelta = 320;
	}

	/**
	 * compute the smoothed frame time
	 * 
	 * @return average time of the last eight frames
	 */
	private int computeFrameTime() {
		long currentTime = System.currentTimeMillis();
		// elapsedTime gets the raw delta; only the smoothing input is clamped to 500.
		int delta = (int) (currentTime - lastTime);
		elapsedTime += delta;

		// save current time
		lastTime = currentTime;

		// if delta is larger than 500 then set delta to 500(too late)
		if (delta > 500) {
			delta = 500;
		}
		// weight average
		smoothedDelta -= frameTimes[frameIndex];
		smoothedDelta += delta;

		// record current delta
		frameTimes[frameIndex] = delta;
		// The & 7 wraps the index because the ring has eight slots.
		frameIndex = (frameIndex + 1) & 7;

		// Shifting right by 3 divides by 8, e.g. 380 >> 3 = 47.
		return smoothedDelta >> 3;
	}

	/**
	 * select the next screen according to current state
	 * 
	 * @return the screen to show, or null while the game manages the menu
	 */
	private GameScreenListener selectScreen() {
		// if in started state,it is managed by game itself
		if (started) {
			// While the menu runs, returning null sends run into the menu branch.
			return null;
		} else {
			switch (SettingsStore.getLevel()) {
			case 0:
				return session;

			case 1:
				return this;

			case 2:
				// Levels 2 and 3 keep whatever screen is current.
				return currentScreen;

			case 3:
				return currentScreen;

				// halt, quit
			case 4:
				// Level 4 stops the loop, and run then calls notifyDestroyed.
				destroyed = true;
				return null;
			}
		}
		return currentScreen;

	}

}
