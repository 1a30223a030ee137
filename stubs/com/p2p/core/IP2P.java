// Stand-in for the camera P2P SDK's call listener (com.p2p.core): what the SDK reports about a live call or a playback.
package com.p2p.core;

/**
 * Handed to {@link P2PHandler#p2pInit}. Every method is called on the main thread, some time after
 * the request that caused it, as a network SDK would.
 */
public interface IP2P {

    /**
     * The camera took the call (monitor or playback).
     */
    void vAccept();

    /**
     * The camera sends video: the P2PView may start. Comes after vAccept once the app has called
     * openAudioAndStartPlaying.
     */
    void vReady();

    /**
     * The call was refused. Reasons: 0 wrong password, 1 the camera is busy (as many clients watch
     * it as it takes; said after a second), 2 the camera has no such recording, 3
     * unknown camera id, 4 the caller's account is not the signed-in one, 6 camera offline.
     */
    void vReject(int reason);

    /**
     * How many clients now watch the camera of the call.
     */
    void vMonitorCount(int count);

    /**
     * Playback progress in seconds, once a second while a recording plays and after a seek.
     */
    void vPlayBackPos(int length, int currentPos);

    /**
     * A camera that has the signed-in account among its alarm ids raised an alarm. image is the
     * picture's path on the camera (for GetAllarmImage), or null when the alarm has no picture;
     * time is the camera's clock in milliseconds.
     */
    void vAllarming(String deviceId, int type, String image, long time);
}
