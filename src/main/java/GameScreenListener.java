import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks for one game screen: lifecycle, drawing, key input and commands.
 */
public interface GameScreenListener {

	public void	reset();
	
	public void	enter();
	
	public void	tick( int frameTime, int elapsedTime );

	/**
	 * The flag is passed through to the screen along with the graphics context.
	 */
	public void render(Graphics g, boolean paint);
	
	public void keyPressed(int keyCode, int gameAction);
	
	public void keyReleased(int keyCode, int gameAction);
	
	public void keyRepeated(int keyCode, int gameAction);

	public void onCommand(Command c);
	
}
