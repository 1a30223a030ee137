/*
 * Drives a fan remote screen. It sends infrared commands through a remote-control hub only while
 * the hub is online, and it runs a per-key learning mode. The online flag is refreshed from the
 * hub manager whenever the MQTT listener reports a device change. In learning mode a tapped key is
 * marked as waiting (type 1) and the hub is told to learn. An EventBus learn result then either
 * resets waiting keys to idle (0), or merges the learned code into the view's code and marks those
 * keys learned (2). Learned codes are later compressed, Base64-encoded and uploaded, then stored
 * locally.
 */
package com.BRIRARO.jishismart.presenter;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.FanContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.model.LearnModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.view.Activity.FanActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FanPrensenter extends BasePresenter implements FanContract.Presenter {
	/**
	 * Hub online state. It is set only by getStatu and is checked before any command is sent or
	 * any learning starts.
	 */
	private boolean online;
	/**
	 * Last learn_code value received from the learn-refresh event. The upload task keeps its own
	 * separate code field.
	 */
	private String code;
	@Override
	public FanActivity getView() {
		return (FanActivity) super.getView();
	}

	@Override
	public void sendCMD(String CMD) {
		if(online)
			YKOperator.getYkOperator().OperateYK(getView().id, getView().code,
					CMD);
		else
			getView().showToast("遥控中心离线");
	}

	@Override
	public void sendAirCMD(String CMD) {
		if(online)
			YKOperator.getYkOperator().OperateAir(getView().id, getView().code,
					CMD,true);
		else
			getView().showToast("遥控中心离线");
	}

	@Override
	public void refreshYKOnline() {
		MqttManager.getMqttManager().setOnDeviceControllerListener(
				new IDeviceControllerListener() {
					@Override
					public void updateDeviceState(YKCenterModel ykCenterModel) {
						getStatu();
					}
				});
		getStatu();
	}

	public void getStatu() {
		// The view may be detached when the listener fires; in that case nothing is updated.
		if (getView() != null) {
			// Any non-null online record for this remote's id counts as online.
			if (YKManager.getykManager().getDeviceOnline(
					getView().id) != null) {
				online = true;
				getView().setOnline();
			} else {
				online = false;
				getView().setOffline();
			}
		}
	}

	@Override
	public void registerEventBus() {
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EventMessage eventMessage) {
		// Only learn-result events that arrive while the screen is in learning mode are handled.
		// IR_LEARN_START is ignored, a timeout returns waiting keys to idle, and any other value
		// is treated as the learned code.
		if (eventMessage.getAction().equals(
				"com.BRIRARO.jishismartREFRESH_YK_LEARN")) {
			if (getView().islearn) {
				code = (String) eventMessage.get("learn_code", "");
				if("IR_LEARN_TIMEOUT".equals(code))
				{
					for(LearnModel lm : getView().learnModels)
					{
						if(lm.getLearnType() == 1)
							lm.setLearnType(0);
					}
					showLearn();
				}else if(!"IR_LEARN_START".equals(code)){
					for(LearnModel lm : getView().learnModels)
					{
						if(lm.getLearnType() == 1)
						{
							lm.setLearnType(2);
							// Each key still waiting (type 1) has the learned code merged into the
							// view's full code under that key's code, and then shows green.
							getView().code = YKOperator.getYkOperator().getCodeByLearncode(getView().code, lm.getKeyCode(), code);
						}
					}
					showLearn();
				}
			}
		}
	}

	class asEditeYKCode extends AsyncTask<String, String, String>{

		/**
		 * Holds the Base64 text that is actually uploaded, so the same value is saved to the local
		 * IRInfo on success.
		 */
		private String code;
		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected String doInBackground(String... params) {
			Tools tools = new Tools();
			// The view's code string is zip-compressed and then Base64-encoded with the DEFAULT
			// flags, which insert line breaks. That encoded text is what the server receives.
			byte[] compressedByte = tools.getZipCompress(getView().code);
			code = new String(Base64.encode(compressedByte,Base64.DEFAULT));
			return NetManager.getNetManager().editYKCode(getView().id, code);
		}

		@Override
		protected void onPostExecute(String result) {
			if (getView() != null) {
				getView().hideLoading();
				// NetManager reports a network failure with the literal "SERVER_EXCEPTION".
				// Anything else is parsed as JSON with success and info fields.
				if (result.equals("SERVER_EXCEPTION")) {
					getView().showToast(
							getView().getString(R.string.internet_exception));
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						boolean success = jsonObject.getBoolean("success");
						if (success) {
							getView().showToast("学习成功");
							IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(getView(), getView().id);
							if(irInfo != null)
								irInfo.setCode(code);
							DaoHelper.getHelper().save(getView(), irInfo, 4);
							// Listeners for REFRESH_YK are told to reload the remote once the
							// stored code has changed.
							EventBus.getDefault().post(
									new EventMessage(
											"com.BRIRARO.jishismartREFRESH_YK"));
						} else {
							getView().showToast(
									jsonObject.getString("info"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						getView().showToast(
								getView().getString(R.string.internet_exception));
					}
				}
			}
		}

	}

	/**
	 * Uploads only when at least one key has reached the learned state (2); otherwise nothing is
	 * sent.
	 */
	public void EditeYKCode(){
		boolean isexit = false;
		for(LearnModel lm : getView().learnModels)
		{
			if(lm.getLearnType() == 2)
				isexit = true;
		}
		if(isexit){
			new asEditeYKCode().execute();
		}
	}
	@Override
	public void unregisterEventBus() {
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * A tap starts learning that key when learning mode is on and learning is allowed; otherwise
	 * it sends the key's command.
	 */
	public void resolveOnclick(TextView textView, String cmd){
		if(getView().islearn){
			if(canLearn())
				setLearnType(textView, cmd);
		}else
			sendCMD(cmd);
	}
	
	/**
	 * Refuses when the hub is offline, showing a toast, or when another key is already waiting
	 * (type 1). Through this path, at most one key learns at a time.
	 */
	public boolean canLearn(){
		boolean canlearn = true;
		if(!online){
			canlearn = false;
			getView().showToast("遥控中心离线");
		}else{
			boolean isexit = false;
			for(LearnModel lm : getView().learnModels)
			{
				if(lm.getLearnType() == 1)
					isexit = true;
			}
			if(isexit)
				canlearn = false;
		}
		return canlearn;
	}
	
	/**
	 * Shows every learn marker and colours it by state: 0 white, 1 yellow, 2 green. Any other
	 * value keeps the marker's previous background.
	 */
	public void showLearn(){
		for(LearnModel lm : getView().learnModels)
		{
			lm.getTextView().setVisibility(View.VISIBLE);
			switch (lm.getLearnType()) {
			case 0:
				lm.getTextView().setBackgroundResource(R.drawable.learn_circle_white);
				break;
			case 1:
				lm.getTextView().setBackgroundResource(R.drawable.learn_circle_yellow);
				break;
			case 2:
				lm.getTextView().setBackgroundResource(R.drawable.learn_circle_green);
				break;
			}
		}
	}
	/**
	 * Leaving learning mode cancels any waiting key back to idle and hides all markers. The hub
	 * receives a stop-learn only if a key was actually waiting.
	 */
	public void hideLearn(){
		boolean isneedStop = false;
		for(LearnModel lm : getView().learnModels)
		{
			if(lm.getLearnType() == 1){
				lm.setLearnType(0);
				isneedStop = true;
			}
			lm.getTextView().setVisibility(View.INVISIBLE);
		}
		if(isneedStop)
			MqttManager.getMqttManager().YKStopLearn(YKManager.getykManager().getDevicebyID(getView().id));
	}
	
	/**
	 * Marks the key whose marker view matches the tapped view as waiting, and stores its command
	 * as the key code used when the learned code arrives. It then asks the hub to learn.
	 */
	public void setLearnType(TextView tv, String cmd){
		for(LearnModel lm : getView().learnModels)
		{
			if(tv.equals(lm.getTextView())){
				lm.setLearnType(1);
				lm.setKeyCode(cmd);
			}
		}
		MqttManager.getMqttManager().YKLearn(YKManager.getykManager().getDevicebyID(getView().id));
		showLearn();
	}
}
