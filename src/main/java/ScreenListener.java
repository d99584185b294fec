/**
 * GameMIDlet calls setActive from the dialog answer and onHide when its loop ends.
 */
public interface ScreenListener
{
    public void selectItem(int itemID);

    public void setActive( boolean active );

    public void onKeyPress( int keyCode, int gameAction );

    public void onKeyRelease( int keyCode, int gameAction );

    public void onShow();

    public void onHide();
}
