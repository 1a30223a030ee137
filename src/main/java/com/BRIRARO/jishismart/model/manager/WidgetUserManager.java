/*
 * Holds the user the widget acts for, in a lazily created process-wide instance. Callers store the
 * user with setCurrentUserModel and drop it with clearCurrentUser, after which getCurrentUserModel
 * returns null.
 */
package com.BRIRARO.jishismart.model.manager;

import com.BRIRARO.jishismart.model.UserModel;

/**
 * 功能：小部件用户管理类，单例模式
 */
public class WidgetUserManager {
    public static volatile WidgetUserManager widgetUserManager;
    private UserModel currentUserModel;

    /**
     * Double-checked locking over the volatile field, so concurrent first calls create only one
     * instance.
     */
    public static WidgetUserManager getWidgetUserManager(){
        if(widgetUserManager ==null){
            synchronized (WidgetUserManager.class){
                if(widgetUserManager ==null){
                    widgetUserManager =new WidgetUserManager();
                }
            }
        }
        return widgetUserManager;
    }

    public UserModel getCurrentUserModel() {
        return currentUserModel;
    }

    public void setCurrentUserModel(UserModel currentUserModel) {
        this.currentUserModel = currentUserModel;
    }

    /**
     * 功能：清除当前用户
     */
    public void clearCurrentUser(){
        if(currentUserModel !=null) {
            currentUserModel = null;
        }
    }
}
