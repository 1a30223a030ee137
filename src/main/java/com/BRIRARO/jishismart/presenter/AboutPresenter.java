/*
 * Reads the installed package's version name through the view's PackageManager and passes it to
 * the view's setVersion. Any exception is only printed, so the version is then never set.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.AboutContract;
import com.BRIRARO.jishismart.view.Activity.AboutActivity;

public class AboutPresenter extends BasePresenter implements AboutContract.Presenter {
    @Override
    public AboutActivity getView() {
        return (AboutActivity) super.getView();
    }

    @Override
    public void getVersion() {
        try {
            PackageManager pm = getView().getPackageManager();
            // Flags value 0 asks for no extra package details, because only versionName is read.
            PackageInfo pi = pm.getPackageInfo(getView().getPackageName(), 0);
            getView().setVersion(pi.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
