package com.gartalin.mesh;

/**
 * Posted on RxBus when the device table changes: the index of the changed device, -1 for a new one.
 */
public class MeshDeviceEvent {
    private int position;

    public MeshDeviceEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
