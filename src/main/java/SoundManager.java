/*
 * Plays sound events through media API players for MIDI, WAV or AMR files. preloadNext is called
 * repeatedly and creates one player per call for each of the 21 track slots that has a path. play
 * maps an event number through eventTracks to a track, checks the sound settings, and starts that
 * track's player, stopping the one in use. When the stopped player was running, play queues the
 * track in pendingTrack instead, and update, called periodically, retries it with the saved volume
 * and loop count. currentPlayer and playingTrack describe the single player in use.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable, PlayerListener {

    /**
     * Track slots indexed by track number; a null slot gets no player, and preloadNext picks the
     * content type from the extension.
     */
    private static final String[] trackPaths = {
        "/title_theme.mid", "/player_fire.mid", null, null,
        "/destroy.mid", "/collide.mid", null,
        "/collect.mid",
        "/astronaut_die.mid", null, null, null, null, null, null, null, null,
        "/shield.mid", null, null,
        "/warp.mid"
    };

    /**
     * Maps event numbers to track slots, so several events share a track, e.g. events 1, 3 and 10
     * all play track 1; -1 means the event has no sound.
     */
    private static final byte[] eventTracks = {
        0, 1, 4, 1, 4, 5, -1, 7, 8, 7, 1,
        1, 1, 1, 1, 5, -1, 17, 4, 17,
        20
    };

    private static volatile boolean suspended = false;
    private static volatile int playingTrack = -1;
    private static volatile int loadIndex = 0;
    /**
     * Track waiting to start after a running player was stopped, or -1.
     */
    private static volatile int pendingTrack = -1;
    private static int pendingVolume, pendingLoops;
    private static volatile boolean transitioning = false;
    private static Player[] players = null;
    private static volatile Player currentPlayer = null;
    /**
     * While positive, play ignores requests; update lowers it by 67 per call.
     */
    private static int fadeCounter = 0;
    /**
     * Per track, the remaining loop count set by play and reset to 0 by stopCurrent.
     */
    private static int[] loopsLeft = null;

    // bit 1: sound on, bit 2: effects, bit 4: music (track 0)
    private static boolean canPlay(int track) {
        if ((GameMath.soundSettings & 1) == 0) {
            return false;
        }

        // Track 0 follows the music bit and every other track the effects bit, both only when bit
        // 1 is set; e.g. settings 5 play track 0 but no effects.
        if (track == 0) {
            if ((GameMath.soundSettings & 4) == 0) {
                return false;
            }

            return true;
        }

        if ((GameMath.soundSettings & 2) != 0) {
            return true;
        }

        return false;
    }

    public final void run() {
    }

    public final synchronized void update() {
        if (fadeCounter > 0) {
            fadeCounter -= 67;
        }

        // Retries a track that play queued after stopping a running player.
        if (pendingTrack != -1) {
            play((byte) pendingTrack, pendingVolume, pendingLoops);
        }
    }

    public final synchronized void pause() {
        suspended = true;
        stopCurrent();
        transitioning = false;
    }

    public static synchronized void resume() {
        suspended = false;
    }

    /**
     * Handles at most one slot per call and returns true once all 21 slots are done;
     * GameMath.trackLoaded tells the caller whether this call's slot had a path.
     */
    public final synchronized boolean preloadNext() {
        GameMath.trackLoaded = false;

        if (loadIndex == 21) {
            return true;
        }

        System.gc();

        if (players == null) {
            players = new Player[21];
        }

        if (loopsLeft == null) {
            loopsLeft = new int[21];
        }

        if (trackPaths[loadIndex] != null) {
            loopsLeft[loadIndex] = 0;

            try {
                // WAV is tried as "audio/x-wav" first and as "audio/wav" if that throws; files
                // that are neither WAV nor AMR are treated as MIDI.
                if (trackPaths[loadIndex].indexOf(".wav") != -1) {
                    try {
                        players[loadIndex]
                                = Manager.createPlayer(
                                        getClass().getResourceAsStream(trackPaths[loadIndex]),
                                        "audio/x-wav");
                    } catch (Exception e1) {
                        players[loadIndex]
                                = Manager.createPlayer(
                                        getClass().getResourceAsStream(trackPaths[loadIndex]),
                                        "audio/wav");
                    }
                } else if (trackPaths[loadIndex].indexOf(".amr") != -1) {
                    players[loadIndex]
                            = Manager.createPlayer(
                                    getClass().getResourceAsStream(trackPaths[loadIndex]),
                                    "audio/amr");
                } else {
                    players[loadIndex]
                            = Manager.createPlayer(
                                    getClass().getResourceAsStream(trackPaths[loadIndex]),
                                    "audio/midi");
                }
            } catch (Exception e1) {
            }

            GameMath.trackLoaded = true;
        } else {
            players[loadIndex] = null;
        }

        if (++loadIndex == 21) {
            System.gc();
            return true;
        }

        return false;
    }

    public final synchronized void play(byte eventIndex, int volume, int loops) {
        byte track;

        if ((track = eventTracks[eventIndex]) == -1) {
            return;
        } else if (suspended) {
            pendingTrack = -1;
            return;
        } else if (!canPlay(track)) {
            pendingTrack = -1;
            return;
        } else if (fadeCounter > 0) {
            pendingTrack = -1;
            return;
        } else if (players == null || players[track] == null) {
            pendingTrack = -1;
            return;
        }

        pendingVolume = volume;
        pendingLoops = loops;

        // Requesting the track already playing calls start again on the same player, skipping the
        // stop and the volume and loop setup.
        if (playingTrack == track & !transitioning) {
            playingTrack = -1;
        } else {
            // stopCurrent returns true only if a player was actually running; then this track is
            // queued for update instead of started now, and if a track was already queued both the
            // queue and this request are dropped.
            if (stopCurrent()) {
                if (pendingTrack != -1 & !transitioning) {
                    pendingTrack = -1;
                    return;
                }

                transitioning = false;
                pendingTrack = track;
                return;
            }

            transitioning = false;
            pendingTrack = -1;
            currentPlayer = players[track];

            // Realizes and prefetches the player when it has not reached those states; failures
            // are ignored and start is still attempted.
            if (currentPlayer.getState() == Player.UNREALIZED) {
                try {
                    currentPlayer.realize();
                } catch (Exception e) {
                }
            }

            if (currentPlayer.getState() == Player.REALIZED) {
                try {
                    currentPlayer.prefetch();
                } catch (Exception e) {
                }
            }

            try {
                VolumeControl vc;

                if ((vc = (VolumeControl) currentPlayer
                        .getControl("VolumeControl")) != null) {
                    // Scales volume by 100/128, e.g. 64 gives 6400 >> 7 = 50 and 128 gives 100.
                    vc.setLevel(volume * 100 >> 7);
                }
            } catch (Exception e) {
            }

            loopsLeft[track] = loops - 1;

            try {
                // A loops value of 0 becomes -1, which the media API treats as looping
                // indefinitely.
                currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
            } catch (Exception e) {
            }
        }

        try {
            playingTrack = track;
            currentPlayer.start();
        } catch (Exception e2) {
            currentPlayer = null;
            playingTrack = -1;
        }
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (playingTrack == -1) {
            return;
        } else if (player != currentPlayer || currentPlayer == null) {
            return;
        }
    }

    /**
     * Returns true only when the current player was in STARTED state and stop was called; the
     * player is deallocated but stays in players for reuse, and the current state is cleared in
     * every case.
     */
    public static synchronized boolean stopCurrent() {
        boolean stopped = false;

        if (currentPlayer != null && playingTrack != -1) {
            loopsLeft[playingTrack] = 0;

            if (currentPlayer.getState() != Player.CLOSED) {
                try {
                    if (currentPlayer.getState() == Player.STARTED) {
                        stopped = true;
                        currentPlayer.stop();
                    }
                } catch (Exception e) {
                }

                try {
                    currentPlayer.deallocate();
                } catch (Exception e) {
                }
            }
        }

        currentPlayer = null;
        playingTrack = -1;
        return stopped;
    }

    public static synchronized boolean isPlaying() {
        if (currentPlayer == null || playingTrack == -1) {
            return false;
        }

        // A player that is realized or prefetched but not started counts as not playing.
        if (currentPlayer.getState() == Player.STARTED) {
            return true;
        }

        return false;
    }
}
