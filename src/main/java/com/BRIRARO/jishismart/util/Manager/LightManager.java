/*
 * Singleton store for mesh lighting state: the mesh device list, a mesh address, a selected
 * Bluetooth device, and a 16-entry table that pairs colour names with ARGB values. getColor
 * darkens a colour toward black by a percentage. getRGB looks a colour name up in the table,
 * building the table first if needed. The setters and getters only store and return references and
 * do not validate them.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.graphics.Color;
import android.util.SparseArray;

import com.BRIRARO.jishismart.model.BluetoothDeviceModel;
import com.BRIRARO.jishismart.model.LightSpeekModel;
import com.gartalin.mesh.MeshDevice;

import java.util.ArrayList;
import java.util.List;

public class LightManager {

    private static volatile LightManager lightManager = null;

    public static LightManager getLightManager() {
        if (lightManager == null) {
            synchronized (LightManager.class) {
                if (lightManager == null) {
                    lightManager = new LightManager();
                }
            }
        }
        return lightManager;
    }

    private SparseArray<MeshDevice> device;
    private List<LightSpeekModel> speeklist;

    private int MeshAddress;
    private int GroupId;

    private BluetoothDeviceModel currentdevice;

    /**
     * Parallel to colorValue: entry i of one array pairs with entry i of the other, so both must
     * keep the same length and order.
     */
    private String[] color = {"深粉色", "红色", "紫罗兰色", "紫色", "蓝色", "深蓝色", "淡蓝色", "青色", "深青色", "绿色", "深绿色", "深红色", "棕色", "白色", "灰色", "黑色"};
    private int[] colorValue = {0xFFFF1493, 0xFFFF0000, 0xFFEE82EE, 0xFF800080, 0xFF0000FF, 0xFF00008B, 0xFF87CEFA, 0xFF00FFFF, 0xFF008B8B, 0xFF008000, 0xFF006400, 0xFF8B0000, 0xFFA52A2A, 0xFFFFFFFF, 0xFF808080, 0xFF000000};


    public void setMeshDeviceList(SparseArray<MeshDevice> array) {
        this.device = array;
    }

    public SparseArray<MeshDevice> getMeshDeviceList() {
        return device;
    }

    public int getMeshAddress() {
        return MeshAddress;
    }

    public BluetoothDeviceModel getCurrentdevice() {
        return currentdevice;
    }

    public void setCurrentdevice(BluetoothDeviceModel currentdevice) {
        this.currentdevice = currentdevice;
    }

    public void setMeshAddress(int MeshAddress) {
        this.MeshAddress = MeshAddress;
    }

    public int getGroupId() {
        return 0XFFFF;
    }

    public void setGroupId(int GroupId) {
        this.GroupId = GroupId;
    }

    /**
     * @param startcolor 开始颜色
     * @param radio      1-100百分比
     */
    public int getColor(int startcolor, float radio) {

        // coefficient is the share of the way toward black; for example, radio 50 gives 0.5.
        float coefficient = (100 - radio) / 100;

        int red_start = Color.red(startcolor);
        int blue_start = Color.blue(startcolor);
        int green_start = Color.green(startcolor);

        // All three end channels are 0, so each result channel is roughly start * radio / 100,
        // rounded.
        int red_end = Color.red(0xff000000);
        int blue_end = Color.blue(0xff000000);
        int green_end = Color.green(0xff000000);

        // Worked example: pure red 0xFFFF0000 at radio 50 gives 255 + (-127.5 + 0.5) = 128 for red
        // and 0 for green and blue, so 0xFF800000; radio 100 keeps the colour and radio 0 gives
        // black.
        int red = (int) (red_start + ((red_end - red_start) * coefficient + 0.5));
        int greed = (int) (green_start + ((green_end - green_start) * coefficient + 0.5));
        int blue = (int) (blue_start + ((blue_end - blue_start) * coefficient + 0.5));

        // Alpha is always set to 255, so any alpha in startcolor is dropped.
        return Color.argb(255, red, greed, blue);
    }

    public List<LightSpeekModel> CreatList() {
        // Each call rebuilds the list and replaces the cached list that getRGB reads.
        speeklist = new ArrayList<>();
        for (int i = 0; i < color.length; i++) {
            speeklist.add(new LightSpeekModel(color[i], colorValue[i]));
        }
        return speeklist;
    }

    public int getRGB(String str) {
        int RGB = 0;
        if (str != null) {
            // The list is built on the first lookup if CreatList has not been called yet.
            if (speeklist == null || speeklist.size() <= 0) {
                CreatList();
            }
            // The scan continues after a match, so the last matching name wins; a null name or no
            // match returns 0.
            for (LightSpeekModel ls : speeklist) {
                if (str.equals(ls.getColor())) {
                    RGB = ls.getColorvalue();
                }
            }
        }
        return RGB;
    }

}
