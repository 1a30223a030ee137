/*
 * Maps an alert sensor type string to an icon resource and a fixed description text, behind a
 * lazily created singleton.
 */
package com.BRIRARO.jishismart.model.manager;

import com.BRIRARO.jishismart.R;

public class AlertManager {
    private static volatile AlertManager alertManager = null;

    /**
     * Double-checked locking: the volatile field lets a second thread see a fully built instance,
     * and the lock is taken only while the instance is still null.
     */
    public static AlertManager getAlertManager() {
        if (null == alertManager) {
            synchronized (AlertManager.class) {
                if (null == alertManager) {
                    alertManager = new AlertManager();
                }
            }
        }
        return alertManager;
    }

    /**
     * A type that matches no branch, such as "curtain", keeps the gas icon set up front; type must
     * be non-null because equals is called on it.
     */
    public int getImgByType(String type) {
        int img = R.mipmap.iv_gas;

        if (type.equals("gas")) {
            img = R.mipmap.iv_gas;
        } else if (type.equals("smoke")) {
            img = R.mipmap.iv_smoke;
        } else if (type.equals("water")) {
            img = R.mipmap.iv_water;
        } else if (type.equals("pir")) {
            img = R.mipmap.iv_pir;
        } else if (type.equals("door")) {
            img = R.mipmap.iv_door;
        }
        return img;
    }

    public String getDescByType(String type) {
        String desc = "";

        if (type.equals("gas")) {
            desc = "有燃气泄漏";
        } else if (type.equals("smoke")) {
            desc = "有烟雾泄漏";
        } else if (type.equals("water")) {
            desc = "有水溢出";
        } else if (type.equals("pir")) {
            desc = "有人闯入";
        } else if (type.equals("door")) {
            desc = "门被打开了";
        } else {
            desc = "有气体泄漏";
        }
        return desc;
    }
}
