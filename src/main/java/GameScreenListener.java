import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks for one game screen: lifecycle, drawing, pointer input and commands.
 */
public interface GameScreenListener {

	public void	reset();
	
	public void	dispose();
	
	public void	onPointerPressed( int x, int y );

	/**
	 * The flag is passed through to the screen along with the graphics context.
	 */
	public void render(Graphics g, boolean paint);
	
	public void onPointerDragged(int x, int y);
	
	public void onPointerReleased(int x, int y);
	
	public void onPointerMoved(int x, int y);

	public void onCommand(Command c);
	
}
