/*
 * Lazily created, process-wide holder for a single JSUserModel, built with double-checked locking
 * on a volatile field behind a private constructor.
 */
package com.BRIRARO.jishismart.util.Manager;

import com.BRIRARO.jishismart.model.JSUserModel;

public class JSUserManager {

    private JSUserManager() {
    }

    private static volatile JSUserManager userManager = null;

    public static JSUserManager getUserManager() {
        if (userManager == null) {
            synchronized (JSUserManager.class) {
                if (userManager == null) {
                    userManager = new JSUserManager();
                }
            }
        }
        return userManager;
    }
    /**
     * Null until setJSUser is called; each later call replaces the held model.
     */
    private JSUserModel jsUserModel;


    public void setJSUser(JSUserModel jsUserModel) {
        this.jsUserModel = jsUserModel;
    }

    public JSUserModel getJSUser() {
        return jsUserModel;
    }
}
