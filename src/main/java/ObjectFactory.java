/**
 * Creates a SoftKeyCanvas as the Host and a MidiPlayer as the ScreenListener; callers see only the
 * interfaces.
 */
public final class ObjectFactory {
    public static Host createScreen() {
        return new SoftKeyCanvas();
    }
    
    public static ScreenListener createSoundPlayer() {
        return new MidiPlayer();
    }
}
