/**
 * High score support; GameMIDlet only declares a field of this type.
 */
public class SumeaHighScoreManager {
}
