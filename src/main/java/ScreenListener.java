/**
 * GameMIDlet calls setEnabled from the dialog answer and stopAll when its loop ends.
 */
public interface ScreenListener
{
    public void load(int id);

    public void setEnabled( boolean active );

    public void play( int id, int loopCount );

    public void playEffect( int id, int loopCount );

    public void stopEffect();

    public void stopAll();
}
