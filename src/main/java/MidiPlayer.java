/*
 * Caches a prefetched MIDI Player per resource id and starts cached players on demand. load must
 * run for an id before play or playEffect can sound it, because both only look the id up and never
 * create a player. setEnabled(false) stops both channels, and later starts then return at once
 * until it is enabled again; enabling does not resume anything. If the same id is played on both
 * channels, musicPlayer and effectPlayer refer to one Player, so stopping either channel stops
 * that shared sound.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI resources by resource id through two channels: play uses the music player and
 * playEffect the effect player. Starting on a channel stops only that channel's previous sound.
 * Media exceptions are swallowed.
 */
public class MidiPlayer implements ScreenListener, PlayerListener {
    private Player effectPlayer;
    private Player musicPlayer;
    /**
     * Maps an Integer resource id to its prefetched Player; load adds entries and nothing removes
     * them.
     */
    private Hashtable players;
    private boolean enabled = true;
    
    public MidiPlayer() {
        players = new Hashtable();
    }
    
    public void load(int id) {
        try {
            Player player = (Player)players.get(new Integer(id));
            // An id that is already cached is not loaded again, so repeated load calls for one id
            // do no work.
            if (player == null) {
                byte[] audioData = ResourceLoader.readBytes(id, "r");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(audioData);
                player = Manager.createPlayer(inputStream, "audio/midi");
                // Prefetching here acquires the media resources up front, so start has less to do
                // later.
                player.prefetch();
                players.put(new Integer(id), player);
                VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
                // Players without a volume control keep their default level; 90 is on the 0 to 100
                // VolumeControl scale.
                if (volume != null) {
                    int level = 90;
                    volume.setLevel(level);
                }
            }
        } catch (Exception e) {}
    }
    
    public void setEnabled(boolean active) {
        // Asking for the current state returns early without touching any player.
        if (enabled == active) {
            return;
        }
        enabled = active;
        try {
            if (!enabled) {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                }
                if (effectPlayer != null) {
                    effectPlayer.stop();
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Plays only ids that load has cached; -1 is ignored. loopCount goes to setLoopCount,
     * where -1 loops forever and 0 throws, which is swallowed here.
     */
    public void play(int id, int loopCount) {
        try {
            if (!enabled || id == -1) {
                return;
            }
            // The old music stops even when the new id is not cached, so any uncached id other
            // than -1 silences the music channel.
            stopMusic();
            Player player = (Player)players.get(new Integer(id));
            if (player != null) {
                musicPlayer = player;
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }
    
    public void playEffect(int id, int loopCount) {
        try {
            if (!enabled || id == -1) {
                return;
            }
            stopEffect();
            Player player = (Player)players.get(new Integer(id));
            if (player != null) {
                effectPlayer = player;
                effectPlayer.setLoopCount(loopCount);
                effectPlayer.start();
            }
        } catch (Exception e) {}
    }
    
    public void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {}
    }
    
    public void stopEffect() {
        try {
            if (effectPlayer != null) {
                effectPlayer.stop();
            }
        } catch (Exception e) {}
    }
    
    /**
     * The effect is stopped before the music; each stop swallows its own exception, so one failure
     * does not skip the other.
     */
    public void stopAll() {
        stopEffect();
        stopMusic();
    }
    
    /**
     * Player events are ignored.
     */
    public void playerUpdate(Player p, String s, Object obj) {
        
    }
}
