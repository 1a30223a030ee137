package com.gartalin.mesh;

/**
 * One light of the mesh as its status notifications report it, kept in IotApplication's table by mesh address.
 */
public class MeshDevice {
    private int meshAddress;
    /**
     * -1 offline, 0 off, 1 on.
     */
    private int status;
    private int pid;

    public MeshDevice(int meshAddress, int status, int pid) {
        this.meshAddress = meshAddress;
        this.status = status;
        this.pid = pid;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPid() {
        return pid;
    }
}
