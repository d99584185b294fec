/*
 * Drives menu, dialog and text screens described by the class resource "m", and turns key presses
 * and commands into screen changes, setting saves and level requests. The constructor reads the
 * screen count and a ten-colour palette. loadScreen then seeks to one screen's record and leaves
 * the shared stream positioned inside it, so that buildScreen, run from the next tick, reads the
 * rest of that same record. Input handlers only set pending flags and a scroll delta, and tick
 * consumes them in a fixed order: build, scroll, select, back. Level changes wait in pendingState
 * and dirty until reset applies them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenController implements GameScreenListener
{
	private static final String resourcePath = "m";

	/**
	 * Number of 4-byte colour values that follow the screen offset table in the resource header.
	 */
	private static final int COLOR_COUNT = 10;
	/**
	 * Screen type codes, as stored in the first byte of each screen record.
	 */
	private static final int SCREEN_MENU=0;
	private static final int SCREEN_DIALOG=1;
	private static final int SCREEN_TEXT=2;
	private static final int SCREEN_GAME=3;
	private static final int SCREEN_CONNECT=4;
	private static final int SCREEN_LOGIN=5;
	// Jumps to another screen, chosen by a stored setting
	private static final int SCREEN_SWITCH=6;
		
	/**
	 * Column indices into one items row; ITEM_SIZE is the row width.
	 */
	private static final int ITEM_SETTING_KEY=0;
	private static final int ITEM_MENU_GOTO=1;
	private static final int ITEM_MENU_ACTION=2;
	private static final int ITEM_SETTINGS_GROUP=3;
	private static final int ITEM_SETTINGS_STRINGS=4;
	private static final int ITEM_VALUES_GROUP=5;
	private static final int ITEM_VALUES_INDEX=6;
	private static final int ITEM_STATE=7;
	private static final int ITEM_SIZE=8;
		
	/**
	 * Bit flags combined in an item's action byte; runActions consumes bits that have no case
	 * without any effect.
	 */
	private static final int ACTION_GOTO=0x01;
	private static final int ACTION_EXIT=0x02;
	private static final int ACTION_TOGGLE_SWITCH=0x04;
	private static final int ACTION_SAVE_ALL_PARAMETERS=0x20;
		
	private static int[] colors;
		
	/**
	 * One items row per visible menu entry; labels holds option texts for every toggle item;
	 * entries holds bytes that save-all reads as key/value pairs.
	 */
	private static int[][] items;
	private static String[] labels;
	private static int[] entries;
		
	private static int itemCount;
		
	private static int startScreen;
	private static int backScreen;
	private static int screenType;
		
	private static DataInputStream stream;
	/**
	 * Set by input handlers and loadScreen, and cleared by tick once handled.
	 */
	private static boolean 	initPending=false;
	private static boolean 	selectPending=false;
	private static boolean	backPending=false;
	private static int 	scrollDelta;
		
	private static Host display;
	private static Command[] commands;
	/**
	 * dirty means pendingState holds a level that reset has not yet applied.
	 */
	private static boolean dirty;
	private static int pendingState;
		
	/**
	 * The header is one byte N, then N two-byte offsets, then the palette ints; N also sizes the
	 * per-screen remembered selections, so screens are numbered 1 to N.
	 */
	public ScreenController(Host display)
	{
		this.display=display;
				
		stream=new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
		
		colors=new int[COLOR_COUNT];
		int count=readNumber(2);
		readNumber(-count*2);
		int firstColor=readNumber(4);
		colors[0]=firstColor;
		
		display.setTextColor(firstColor);
		for(int i=1;i<COLOR_COUNT;i++)
		colors[i]=readNumber(4);

		SettingsStore.selectedItems=new int[count];
		
		loadScreen(1);
	}
	
	public int[] getColors() {return colors;}
	
	public void loadScreen(int screen)
	{
		// Errors from closing the previous stream are ignored.
		try{stream.close();}catch(Exception e){}
		stream=new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
		// The stream is reopened for each load because skipping only moves forward. A 1-based
		// screen skips 2*screen-1 header bytes, so screen 1 skips 1 byte and screen 3 skips 5.
		readNumber(-(2*screen-1));
						
		// Each header entry is a signed 16-bit offset to the screen's record, counted from just
		// past that entry.
		readNumber(-readNumber(3));
		
		screenType=readNumber(2);
		
		if(screenType==SCREEN_SWITCH)
		{
			// A switch record holds one target byte per setting value: with value 2, two bytes are
			// skipped and the third byte is the target screen.
			int skip=SettingsStore.getSetting(readNumber(2));
			readNumber(-skip);
			int target=readNumber(2);
			loadScreen(target);
		}
		else
		{
			// The stream is left just after these two bytes, which is where buildScreen resumes
			// reading.
			startScreen=readNumber(2);
			backScreen=readNumber(2);
					
			switch(screenType)
			{
				case SCREEN_GAME:
					// Game, connect and login screens draw nothing here. They only request a
					// level change, which reset() applies later.
					pendingState=1;
					break;				
				case SCREEN_CONNECT:
					pendingState=2;
					break;
				case SCREEN_LOGIN:
					pendingState=3;
					break;
				default:
					pendingState=0;
					initPending=true;
					break;				
			}
					
			// dirty is set only when the required level differs, so moving between menus at level
			// 0 does not reset the renderer.
			if(SettingsStore.getLevel()!=pendingState)
			dirty=true;

			// currentScreen holds the current screen number. selectedItems[currentScreen-1] keeps each
			// screen's last selected row.
			SettingsStore.currentScreen=screen;
			
		}
		
		// Commands of the previous screen are removed here; buildScreen adds the new screen's
		// commands.
		if(commands!=null)
		{
			for(int i=0;i<commands.length;i++)
			if(commands[i]!=null)
			display.removeCommand(commands[i]);
		}
				
		commands=null;
	}
			
	/**
	 * Must run after loadScreen for the same screen, with no other reads in between, because it
	 * continues from the current stream position.
	 */
	private void buildScreen()
	{
		int x=readNumber(2);
		int y=readNumber(3);
						
		items=new int[1][ITEM_SIZE];
		
		if(screenType==SCREEN_TEXT)
		{
			Renderer.showPanel(20,20,188,268,255,x,-1);
			Renderer.setText(ResourceLoader.getString(y));
		}
		else
		{
			Image background=ResourceLoader.loadImage(readNumber(3),"r");
					
			int commandCount=readNumber(2);
			commands=new Command[commandCount];
			for(int i=0;i<commandCount;i++)
			commands[i]=new Command(ResourceLoader.getString(readNumber(3)),readNumber(2),1);
				
			if(screenType==SCREEN_DIALOG)
			{					
				int stringId=readNumber(3);
				
				items[0][ITEM_STATE]=0;
				
				// The dialog's single item leads to the start screen and carries its own action
				// byte.
				items[0][ITEM_MENU_GOTO]=startScreen;
				items[0][ITEM_MENU_ACTION]=readNumber(2);
				
				int count=readNumber(2);
				items[0][ITEM_VALUES_GROUP]=count;
				entries=new int[count*2];
				
				for(int i=0;i<count;i++)
				entries[i]=readNumber(2);
				
				Renderer.showImageDialog(background,y,x,28,40,174,244);
				Renderer.setText(ResourceLoader.getString(stringId));
			}
			else
			{
				itemCount=0;

				// Screen 7 lists languages from the loader instead of from its record.
				if(SettingsStore.currentScreen == 7)
				{	
					String[] languages = ResourceLoader.loadLocaleNames();
					
					Renderer.showList(languages.length, background,y,x,28,40,174,244);					
	
					for(int i=0;i<languages.length;i++)
					{
						Renderer.setItem(i, null, languages[i] , 0);
						itemCount++;
					}					
					// The current language becomes the initial selection. The end of buildScreen
					// overrides it with the remembered row.
					SettingsStore.selectedItem=SettingsStore.getSetting(13);
				}
				else
				{	
					int size = readNumber(2);
					
					Renderer.showList(size, background, y, x, 28, 40, 174, 244);
								
					items=new int[size][ITEM_SIZE];
								
					labels=new String[readNumber(2)];
					entries=new int[readNumber(2)*2];
									
					int label_offset=0;
					int entry_offset=0;
					for(int i=0;i<size;i++)
					{
						boolean isHidden=false;
													
						int key=readNumber(2);
						int settingId=readNumber(2);
							
						// A nonzero flag takes the state from getAttr(key); a zero flag keeps
						// state 0, the only state that can be activated.
						if(settingId!=0)
						settingId=SettingsStore.getAttr(key);
							
						int enabled=settingId;
							
						// A state of 1 hides the item: skip its remaining data
						if(enabled==1)
						{
							// The 6 bytes are the text id, image id, goto and action; then come
							// two bytes per option label and one per value entry, the same amount
							// a visible item reads.
							readNumber(-6);
							readNumber(-readNumber(2)*2);
							readNumber(-readNumber(2));
							isHidden=true;
						}

						// itemCount is not advanced for a hidden item, so the next visible item
						// overwrites this row.
						items[itemCount][ITEM_STATE]=enabled;
						
						if(!isHidden)
						{					
							items[itemCount][ITEM_SETTING_KEY]=key;
								
							String text=ResourceLoader.getString(readNumber(3));
							Image sprite=ResourceLoader.loadImage(readNumber(3), "r");
								
							items[itemCount][ITEM_MENU_GOTO]=readNumber(2);
							items[itemCount][ITEM_MENU_ACTION]=readNumber(2);
											
							int count=readNumber(2);
							items[itemCount][ITEM_SETTINGS_GROUP]=count;
								
							items[itemCount][ITEM_SETTINGS_STRINGS]=label_offset;
								
							// Toggle switch enabled/disabled
							if(count>0)
							{									
								// Example: text "Sound" with options "On" and "Off" and setting
								// value 1 shows "Sound [Off]".
								int enabled_offset=label_offset+SettingsStore.getSetting(key);
								for(int c=0;c<count;c++)
								{
									labels[label_offset]=
											text + " ["+ResourceLoader.getString(readNumber(3))+"]";
									
									label_offset++;
								}
								text=labels[enabled_offset];
							}
										
							// This count is in bytes; runActions reads them two at a time as key
							// and value.
							count=readNumber(2);							
							items[itemCount][ITEM_VALUES_GROUP]=count;
							items[itemCount][ITEM_VALUES_INDEX]=entry_offset;
							if(count>0)
							{
								for(int c=0;c<count;c++)
								{
									entries[entry_offset]=readNumber(2);
									entry_offset++;
								}
							}
									
							Renderer.setItem(itemCount, sprite, text, enabled);
														
							itemCount++;
						}
					}
								
				}
			}
			// Restores the row remembered for this screen, which is zero after a goto action.
			SettingsStore.selectedItem=SettingsStore.selectedItems[SettingsStore.currentScreen-1];
				
			for(int i=0;i<commandCount;i++)
			display.addCommand(commands[i],null);
			
			Renderer.scroll(0);
		}
	}
	
	private void runActions(int mode)
	{
		// Each set bit of mode triggers one action, highest bit first
		for(int i=7;i>=0;i--)
		{
			// Builds 1<<i by repeated shifting.
			int action=1; for(int c=0;c<i;c++) action<<=1;
			// Example: mode 0x21 runs save-all at i=5, leaving 1, then goto at i=0, so settings
			// are saved before the screen changes.
			if(mode>=action)
			{						
				switch(action)
				{
					case ACTION_GOTO:
						
						int screen=items[SettingsStore.selectedItem][ITEM_MENU_GOTO];
						// The target screen opens with its first row selected.
						SettingsStore.selectedItems[screen-1]=0;
						
						loadScreen(screen);
						break;
							
					case ACTION_EXIT:
						pendingState=4;
						dirty=true;
						break;												

					case ACTION_TOGGLE_SWITCH:
						
						int value=SettingsStore.getSetting(items[SettingsStore.selectedItem][ITEM_SETTING_KEY]);													
	 					// Cycles through the options: with 3 options, value 2 wraps to 0.
	 					value=(value+1)%items[SettingsStore.selectedItem][ITEM_SETTINGS_GROUP];
	 					SettingsStore.saveSetting(items[SettingsStore.selectedItem][ITEM_SETTING_KEY],value);
	 
	 					Renderer.setItem(SettingsStore.selectedItem,	null, 
	 									labels[items[SettingsStore.selectedItem][ITEM_SETTINGS_STRINGS]+value], 0);	
	 					Renderer.scroll(0);
	 					break;
																	
					case ACTION_SAVE_ALL_PARAMETERS:
						
						int count=items[SettingsStore.selectedItem][ITEM_VALUES_GROUP];
						int offset=items[SettingsStore.selectedItem][ITEM_VALUES_INDEX];
									
						// Each step stores one key/value pair from this item's slice of entries.
						for(int j=0;j<count;j+=2)
						SettingsStore.saveSetting(entries[offset+j],entries[offset+j+1]);
						
						break;
				}						 								
						
				mode-=action;
			}
		}
	}

	public void handleSoftKey(int softKey)
	{	
		// The level is cleared before loading, so menu screens do not set dirty; other softKey
		// values only clear the level.
		SettingsStore.setLevel(0);
		switch (softKey) {
			case 1:
				loadScreen(startScreen);
				break;
			case 2:
				loadScreen(backScreen);
				break;	
		}
	}
	
	public void reset()
	{
		// Clears the renderer and applies the level chosen by the last loadScreen or exit action,
		// at most once per change.
		if(dirty)
		{
			Renderer.reset();
			
			SettingsStore.setLevel(pendingState);
			dirty=false;
		}
	}
	
	public void enter()
	{}

	public void tick(int frameTime, int elapsedTime)
	{		
		// **** Draw screen ****
		if(initPending)
		{
			// Building discards any scroll or select made before the screen was drawn.
			buildScreen();
			initPending=false;
			scrollDelta=0;
			selectPending=false;
		}
			
		// **** Scroll Up / Down ****
		if (scrollDelta != 0)
		{			
			if(screenType == SCREEN_MENU)
			{
				// Example: with 4 items and row 3 selected, a down move gives 4 and is ignored.
				if(SettingsStore.selectedItem + scrollDelta >= 0 && 
						SettingsStore.selectedItem + scrollDelta < itemCount)
				{
					SettingsStore.selectedItem+=scrollDelta;
											
					Renderer.scroll(scrollDelta);
					SettingsStore.selectedItems[SettingsStore.currentScreen-1] = SettingsStore.selectedItem;
				}
			}
			else if(screenType == SCREEN_TEXT &&
					scrollDelta == 1 && Renderer.isAtEnd())
			{
				// Scrolling down past the end of a text screen returns to its back screen.
				Renderer.reset();
				loadScreen(backScreen);
			}
			else
			Renderer.scroll(scrollDelta);
			
			scrollDelta = 0;
		}
	
		// **** Selected item ****
		if (selectPending)
		{
			selectPending = false;
											
			if(screenType == SCREEN_TEXT)
			{
				Renderer.reset();
				loadScreen(backScreen);
			}
			else
			{
				if(SettingsStore.currentScreen == 7)
				{	
					// Setting 13 stores the chosen language index before its strings are loaded.
					SettingsStore.saveSetting(13,SettingsStore.selectedItem);
					ResourceLoader.loadStringTable(SettingsStore.selectedItem);
					
					Renderer.reset();
					loadScreen(startScreen);
				}
				else
				{	
					// Only items in state 0 run their actions.
					if(items[SettingsStore.selectedItem][ITEM_STATE]==0)												
					runActions(items[SettingsStore.selectedItem][ITEM_MENU_ACTION]);
				}
			}
		}
		
		// **** Back ****
		if (backPending)
		{					
			// Back runs after select within the same tick, so a pending back loads the back screen
			// last.
			loadScreen(backScreen);	
			backPending = false;	
		}
		
	}
	
	public void render(Graphics graphics, boolean highLightScroll)
	{
		Renderer.render(graphics);
	} // repaint

	public void keyPressed(int keyCode, int gameAction)
	{
		// Only records the request; the last press before the next tick wins.
		if (keyCode == Canvas.KEY_NUM2 || 
				gameAction == Canvas.UP)
		scrollDelta=-1;		
		else if (keyCode == Canvas.KEY_NUM8 || 
				gameAction == Canvas.DOWN)
		scrollDelta=1;
		else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
		selectPending=true;
		
	}

	public void keyReleased(int keyCode, int gameAction)
	{
		return;
	}

	public void keyRepeated(int keyCode, int gameAction)
	{
		return;
	}
	
	public void onCommand(Command c)
	{
		switch(c.getCommandType())
		{
			case Command.BACK:
			case Command.CANCEL:
				// Back is honoured only on menu and dialog screens.
				if (screenType == SCREEN_MENU || screenType == SCREEN_DIALOG)
				{
					backPending = true;
				}
				break;
			case Command.OK:
				selectPending = true;
				break;
			case Command.EXIT:
				// Exit runs only the exit action, which requests level 4.
				runActions(ACTION_EXIT);
				break;
		}
	}

	// 1 to 4 select the width to read; a negative value skips that many bytes
	private static int readNumber(int bytes)
	{
		int number=0;
		try
		{
			// Case 1 reads a signed byte, 2 an unsigned byte, 3 a signed 16-bit value and 4 a
			// 32-bit int.
			switch(bytes)
			{
				case 1:
					number=stream.readByte();
					break;
				case 2:
					number=stream.readUnsignedByte();
					break;
				case 3:
					number=stream.readShort();
					break;
				case 4:
					number=stream.readInt();
					break;
				default:
					stream.skipBytes(-bytes);
			}
		}
		catch(Exception e)
		{}
		// Any read or skip error leaves the result at 0.
		return number;
	}

}
