/*
 * Shows the game full screen and paints two soft-key labels or icons over it. Key code -6 triggers
 * the primary command and -7 the secondary command; all other keys go to the midlet. addCommand
 * sorts commands into the left (primary) or right (secondary) slot by their type. Visibility
 * callbacks pause or resume the midlet, except for a show or hide started through setActive, which
 * is consumed by a one-shot flag. Every callback uses midlet, so setGame must run before events
 * arrive, and each callback swallows any Throwable.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SoftKeyCanvas extends GameCanvas implements Host {

    //--- Fields ---
    protected GameMIDlet midlet = null;
    
    /**
     * Each flag is set by setActive and cleared by the next matching notify call, so it skips
     * exactly one pause or resume.
     */
    private boolean skipShowNotify = false;
    private boolean skipHideNotify = false;
    
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
    private Image primaryIcon = null;
    private Image secondaryIcon = null;
    private int textColor;
    private Font font;
    private int primaryY;
    private int secondaryY;

    //--- Constructor ---
    public SoftKeyCanvas() {
        // Passing false keeps normal key events on, so the keyPressed, keyReleased and keyRepeated
        // overrides below are called.
        super(false);
        setFullScreenMode(true);
        // Graphics.setColor ignores the top byte, so this value draws as white.
        setTextColor(0xffffffff);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
    }

    //--- Methods ---
    public void setGame(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void paint(Graphics g) {
        try {
            // The game is painted first and the soft keys second, so the labels stay on top of the
            // game frame.
            midlet.paintGame(g);
            drawSoftKeys(g);
        } catch (Throwable t) {
        }
    }

    public void keyPressed(int keycode) {
        try {
            // When no command is set for the pressed soft key, the press is dropped; it is not
            // passed on to the midlet.
            if (keycode == -6) {
                if (primaryCommand != null) {
                    midlet.commandAction(primaryCommand, this);
                }
            } else if (keycode == -7) {
                if (secondaryCommand != null) {
                    midlet.commandAction(secondaryCommand, this);
                }
            } else {
                midlet.onKeyPressed(keycode);
            }
        } catch (Throwable t) {
        }           
    }

    /**
     * Repeats and releases of the two soft keys never reach the midlet, just as their presses do
     * not.
     */
    protected void keyRepeated(int keycode) {
        try {
            if (keycode == -6 || keycode == -7) {
                // Soft key - do nothing
            } else {
                midlet.onKeyRepeated(keycode);
            }
        } catch (Throwable t) {
        }
    }

    protected void keyReleased(int keycode) {
        try {
            if (keycode == -6 || keycode == -7) {
                // Soft key - do nothing
            } else {
                midlet.onKeyReleased(keycode);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * A hide started through setActive(false) is consumed here without pausing; any other hide
     * pauses the midlet.
     */
    protected void hideNotify() {
        try {
            if (skipHideNotify) {
                skipHideNotify = false;
            } else {
                midlet.pauseApp();
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * A show started through setActive(true) is consumed once without resuming; any other show
     * resumes the midlet.
     */
    protected void showNotify() {
        try {
            if (skipShowNotify) {
                skipShowNotify = false;
            } else {
                midlet.resumeApp();
            }
        } catch (Throwable t) {
        }
    }
    
    //--- Implement Host interface ---
    public void setActive(boolean visible) {
        // The flag makes the showNotify that follows setCurrent skip resumeApp.
        if (visible) {
            skipShowNotify = true;
            Display.getDisplay(midlet).setCurrent(this);
        } else {
            // The display is not changed here; the flag only stops the next hideNotify from
            // pausing the midlet.
            skipHideNotify = true;
        }
    }
    
    public void addCommand(Command cmd, Image icon) {
        // Labels and icons are centred vertically in a 20 pixel bar at the
        // bottom of the screen.
        int top = GameMIDlet.screenHeight - 20;
        int y;
        if (icon == null) {
            // The subtraction runs before the shift. For example, with a screen height of 320 and
            // a font height of 12, top is 300 and y is 300 + (8 >> 1) = 304.
            y = top + (20 - font.getHeight() >> 1);
        } else {
            y = top + (20 - icon.getHeight() >> 1);
        }
        
        // A new command of the same group replaces the earlier one. Types not listed here are
        // ignored.
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                primaryCommand = cmd;
                primaryIcon = icon;
                primaryY = y;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                secondaryCommand = cmd;
                secondaryIcon = icon;
                secondaryY = y;
                break;
        }
    }
        
    /**
     * Clears the whole slot for the command's group even when cmd is not the stored command; the
     * slot's Y is kept.
     */
    public void removeCommand(Command cmd) {
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                primaryCommand = null;
                primaryIcon = null;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                secondaryCommand = null;
                secondaryIcon = null;
                break;
        }
    }
    
    /**
     * Sets the text color to use when rendering the soft keys.
     * 
     * @param textColor
     *            An integer specifying the color in 0xRRGGBB format
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    //--- Private API ---
    
    /**
     * Paints the icon or outlined label of each soft key command at the
     * bottom of the screen.
     */
    private void drawSoftKeys(Graphics g) {
        // Restrict drawing to the soft key area
        int y = Math.min(primaryY, secondaryY) - 1;
        // Until both slots have been set once, one Y is still 0, so y is -1 and the clip covers
        // the whole screen. The clip is not restored after drawing.
        g.setClip(0, y, GameMIDlet.screenWidth, GameMIDlet.screenHeight - y);
        
        // Setup drawing flags
        g.setFont(font);
        g.setColor(textColor);
        
        if (primaryCommand != null) {
            if (primaryIcon != null) {
                g.drawImage(primaryIcon, 2, primaryY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                int x = 3;
                int y2 = primaryY;
                int anchor = Graphics.TOP | Graphics.LEFT;

                // Stroke the text
                g.setColor(0x000000);
                // Four black copies offset by one pixel up, down, left and right make an outline
                // behind the label drawn next.
                g.drawString(primaryCommand.getLabel(), x - 1, y2, anchor);
                g.drawString(primaryCommand.getLabel(), x, y2 - 1, anchor);
                g.drawString(primaryCommand.getLabel(), x + 1, y2, anchor);
                g.drawString(primaryCommand.getLabel(), x, y2 + 1, anchor);

                // Draw the label
                g.setColor(textColor);
                g.drawString(primaryCommand.getLabel(), x, y2, anchor);
            }
        }
        
        if (secondaryCommand != null) {
            if (secondaryIcon != null) {
                g.drawImage(secondaryIcon, GameMIDlet.screenWidth - 2, secondaryY,
                        Graphics.TOP | Graphics.RIGHT);
            } else {
                // The right anchor puts the label's right edge 2 pixels inside the screen,
                // mirroring the left label at x = 3.
                int x = GameMIDlet.screenWidth - 2;
                int y2 = secondaryY;
                int anchor = Graphics.TOP | Graphics.RIGHT;
                
                // Stroke the text
                g.setColor(0x000000);
                g.drawString(secondaryCommand.getLabel(), x - 1, y2, anchor);
                g.drawString(secondaryCommand.getLabel(), x, y2 - 1, anchor);
                g.drawString(secondaryCommand.getLabel(), x + 1, y2, anchor);
                g.drawString(secondaryCommand.getLabel(), x, y2 + 1, anchor);

                // Draw the label
                g.setColor(textColor);
                g.drawString(secondaryCommand.getLabel(), x, y2, anchor);
            }
        }
    }
}
