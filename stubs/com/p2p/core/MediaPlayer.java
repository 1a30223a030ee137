// Stand-in for com.p2p.core.MediaPlayer, the camera P2P SDK's player: it keeps a recording's playing position and reports it once a second.
package com.p2p.core;

/**
 * Plays the recording of the running playback call (P2PHandler.playbackConnect): the position
 * moves one second per second until the end, and every move is reported through IP2P.vPlayBackPos.
 */
public class MediaPlayer {

    /** iRecFilePlayingControl command: jump to value seconds. */
    private static final int SEEK = 4;

    private static MediaPlayer instance;

    private String file;
    private int length;
    private int position;
    private boolean playing;
    /** Counts starts and stops: a tick of an earlier run is dropped. */
    private int run;

    public static synchronized MediaPlayer getInstance() {
        if (instance == null) {
            instance = new MediaPlayer();
        }
        return instance;
    }

    /**
     * Controls the recording named fileName; 0 when done, -1 when it is not the one playing or the
     * command is unknown.
     */
    public static int iRecFilePlayingControl(int command, int value, byte[] fileName) {
        MediaPlayer player = getInstance();
        if (command != SEEK || player.file == null || !player.file.equals(new String(fileName))) {
            return -1;
        }
        player.position = Math.max(0, Math.min(value, player.length));
        player.report();
        return 0;
    }

    void start(String file, int length) {
        this.file = file;
        this.length = length;
        position = 0;
        report();
        resume();
    }

    void pause() {
        playing = false;
        run++;
    }

    void resume() {
        if (file == null || playing) {
            return;
        }
        playing = true;
        tick(++run);
    }

    public void stop() {
        file = null;
        playing = false;
        run++;
    }

    private void tick(final int r) {
        P2PHandler.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (r != run || !playing) {
                    return;
                }
                if (position < length) {
                    position++;
                    report();
                }
                if (position >= length) {
                    playing = false;
                    return;
                }
                tick(r);
            }
        }, 1000);
    }

    private void report() {
        P2PHandler.getInstance().playBackPos(length, position);
    }
}
