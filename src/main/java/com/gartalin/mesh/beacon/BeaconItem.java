package com.gartalin.mesh.beacon;

/**
 * One advertising-data structure: its type (unsigned) and its data without the type byte.
 */
public class BeaconItem {
    public int type;
    public byte[] bytes;
}
