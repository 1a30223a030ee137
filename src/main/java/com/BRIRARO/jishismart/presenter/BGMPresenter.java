/*
 * Fetches the music list for the device with the given mac by passing the request to MqttManager,
 * for the BGM screen.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.BGMContract;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.view.Activity.BGMActivity;

public class BGMPresenter extends BasePresenter implements BGMContract.Presenter{

  @Override
  public BGMActivity getView() {
    return (BGMActivity) super.getView();
  }

  @Override
  public void getMusic(String mac) {
    MqttManager.getMqttManager().getOTTMusicList(mac);
  }

}
