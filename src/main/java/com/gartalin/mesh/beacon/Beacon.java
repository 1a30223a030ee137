package com.gartalin.mesh.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A scan record split into its advertising-data structures, each [length][type][data]; a length of 0 ends it.
 */
public class Beacon {
    public List<BeaconItem> mItems = new ArrayList<>();

    public Beacon(byte[] scanRecord) {
        int i = 0;
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            BeaconItem item = new BeaconItem();
            item.type = scanRecord[i + 1] & 0xFF;
            item.bytes = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + len);
            mItems.add(item);
            i += len + 1;
        }
    }
}
