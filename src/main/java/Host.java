/*
 * Declares what the game needs from its display host: the game to attach, activation, commands
 * with icons, text colour and key handling.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface Host {
    void setGame(GameMIDlet game);
    void setActive(boolean active);
    void addCommand(Command command, Image icon);
    void removeCommand(Command command);
    void setTextColor(int textColor);
    void keyPressed(int key);
    int getGameAction(int key);
}
