/*
 * Keeps up to 12 sounds in fixed slots and plays at most one at a time. load turns a resource into
 * a Nokia Sound (.ott, type 1) or an MMAPI Player (.wav, .amr and .mid, type 2) and returns its
 * slot. play stops whatever is playing and starts the requested slot, and it can yield to a
 * playing sound with a higher slot number. getInstance must be called before load, because the
 * constructor allocates the static slot arrays.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 *
 * SoundManager
 *
 */
public final class SoundManager {

    private static SoundManager instance;

    private boolean enabled = true;

    private static Player[] players;
    private static Sound[] sounds;
    /**
     * Per slot: 1 for a Sound, 2 for a Player, and 0 when loading failed or never happened.
     */
    private static int[] types;
    /**
     * Last slot handed out; it starts at -1 and moves forward on every load call, whether or not
     * the load succeeds.
     */
    private static int loadedCount;

    /**
     * Percentage from 0 to 100, applied each time a sound starts.
     */
    public static int volume = 100;

    /**
     * Slot believed to be playing, or -1 when none is.
     */
    private static int playingIndex = -1;

    /**
     * Constructor. Private singleton.
     */
    private SoundManager() {
        players = new Player[12]; //sfx:12
        sounds = new Sound[12]; //sfx:12
        types = new int[12]; //sfx:12
        loadedCount = -1;
    }

    /**
     * Retrieve instance
     *
     * @return the Sound Manager
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Play a registered sound.
     *
     * @param id id
     * @param loop loop
     * @param keepHigher if set, a playing sound with a higher id is not interrupted
     */
    public final void play(int id, boolean loop, boolean keepHigher) {
        // Rejects -1 from a failed load and any id beyond the 12 slots.
        if (id >= 12 || id == -1) { return; } //sfx:12
        if (!this.enabled) { return; }
        // For a low-priority request, playingIndex is first cleared if that sound has finished,
        // and the request is skipped while a higher slot is still playing. An equal slot restarts.
        if (keepHigher) {
            updatePlaying();
            if (playingIndex > id) {
                return;
            }
        }
        // The current sound is always stopped first, even when the requested slot is empty (type
        // 0) and nothing replaces it.
        stopSound(playingIndex);
        switch (types[id]) {
            case 1: {
                playingIndex = id;
                // Scales the 0-100 volume to the 0-255 gain range, so 50 gives 127.
                sounds[id].setGain(volume * 255 / 100);
                // For a Nokia Sound, a loop count of 0 repeats without end and 1 plays once.
                sounds[id].play(loop ? 0 : 1);
                break;
            }
            case 2: {
                VolumeControl vc = (VolumeControl) players[id].getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }

                // A loop count of -1 repeats until the player is stopped.
                players[id].setLoopCount(loop ? -1 : 1);
                boolean started = false;
                int errCount = 0;
                // Up to 5 start attempts. playingIndex changes only on success, so after 5
                // failures nothing counts as playing.
                while (!started && errCount < 5) {
                    try {
                        players[id].start();
                        playingIndex = id;
                        started = true;
                    } catch (MediaException cns) {
                        cns.printStackTrace();
                        errCount++;
                    }
                }
            }
        }
    }

    /**
     * Stop a registered sound.
     *
     * @param id id
     */
    private static void stopSound(int id) {
        if (id >= 12 || id == -1) { // sfx:12
            return;
        }
        switch (types[id]) {
            case 1:
                sounds[id].stop();
                break;
            case 2: {
                boolean bypass = false;
                // Retries until both stop and deallocate succeed. deallocate releases the player's
                // resources, and a later start() acquires them again.
                while (!bypass) {
                    try {
                        players[id].stop();
                        players[id].deallocate();
                        bypass = true;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            break;
        }
        // This is reset no matter which slot was stopped, so stopAll always ends with -1.
        playingIndex = -1;
    }

    /**
     * Load a sound.
     *
     * @param filename
     * @return a int value denoting the position in sound-list.
     */
    public static int load(String filename) {
        // The counter moves forward before any check, so a failed or rejected load still uses up a
        // slot. Loading a.ott, missing.wav and b.mid returns 0, -1 and 2.
        loadedCount++;
        if (filename == null) {
            return -1;
        }
        if (loadedCount >= 12) {
            return -1;
        } //sfx:12

        // Try loading as standard formats.
        String fn = filename.substring(filename.lastIndexOf('.')).toLowerCase();

        if (fn.equals(".wav") || fn.equals(".amr") || fn.equals(".mid")) {
            byte[] mData = ResourceCache.getInstance().getBytes(filename);
            if (mData != null) {
                try {
                    ByteArrayInputStream st = new ByteArrayInputStream(mData);
                    // MIDI needs the audio/midi type; the other extensions map directly to
                    // audio/wav or audio/amr.
                    Player p = Manager.createPlayer(st, fn.equals(".mid") ? "audio/midi" :
                            "audio/" + fn.substring(1));


                    // Realizing the player now means play only has to start it.
                    p.realize();
                    players[loadedCount] = p;
                    types[loadedCount] = 2;

                    return loadedCount;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Try loading as ott.
        if (fn.equals(".ott")) {
            byte[] mData = ResourceCache.getInstance().getBytes(filename);
            if (mData != null) {
                Sound sx = new Sound(mData, 1);

                sounds[loadedCount] = sx;
                types[loadedCount] = 1;

                return loadedCount;
            }
        }

        return -1;
    }

    /**
     * Clears the playing index once that sound has stopped.
     */
    private static int updatePlaying() {
        // A Sound state other than 0, or a Player that is no longer STARTED, means the sound has
        // ended, so playingIndex is cleared.
        if (playingIndex != -1) {
            switch (types[playingIndex]) {
                case 1: {
                    if (sounds[playingIndex].getState() != 0) {
                        playingIndex = -1;
                    }
                    break;
                }
                case 2: {
                    if (players[playingIndex].getState() !=
                            Player.STARTED) {
                        playingIndex = -1;
                    }
                    break;
                }
            }
        }
        return playingIndex;
    }

    /**
     * Stops the sfx.
     */
    public final void stopAll() {
        // Covers every slot handed out so far; stopSound skips slots past 11, and empty slots fall
        // through its switch.
        for (int i = 0; i <= loadedCount; i++) {
            stopSound(i);
        }
    }
}
