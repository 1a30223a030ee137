/*
 * Parses a BLE advertisement and keeps the company id, pid and mesh address from its
 * manufacturer-specific item, so callers run analysis first and then read the getters.
 */
package com.gartalin.mesh;

import android.util.Log;

import com.gartalin.mesh.beacon.Beacon;
import com.gartalin.mesh.beacon.BeaconItem;

public class MeshAdDataUtil {
    private int companyId;
    private int pid;
    private int meshAddress;

    public void analysis(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }

        Beacon beacon = new Beacon(bytes);
        // Only type-0xFF items of at least 13 bytes are read; a later matching item overwrites
        // earlier values, and pid and address stay unchanged unless the company id is 0x211.
        for (BeaconItem item : beacon.mItems) {
            if (item.type == 0xFF && item.bytes.length >= 13) {
                byte[] reminder = item.bytes;
                companyId = (reminder[1] << 8 | (reminder[0] & 0xFF));
                if (isMeshDevice()) {
                    pid = (reminder[9] << 8 | reminder[8] & 0xFF);
                    Log.i("pid", pid + "");
                    meshAddress = (reminder[12] << 8 | reminder[11] & 0xFF);
                    Log.i("meshAddress", meshAddress + "");
                }
            }
        }
    }

    /**
     * 只根据companyId过滤非Mesh设备
     */
    public boolean isMeshDevice() {
        return companyId == 0x211;
    }

    /**
     * 确定是加密mesh项目
     *
     * @return true:加密 false:非加密
     */
    public boolean isEncryptDevice() {
        // Example: pid 0x4102 has bit 0x4000 set, so it counts as encrypted.
        return (pid & 0x4000) == 0x4000;
    }

    /**
     * 获取设备的pid
     */
    public int getPid() {
        return pid;
    }

    public int getMeshAddress() {
        return meshAddress;
    }
}
