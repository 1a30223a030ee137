/*
 * Runs a two-step password reset by phone. sendValidationCode builds a session id from the phone
 * and a random UUID and requests an SMS; a success reply starts a 60-second countdown that
 * disables the resend control. At step 1, forgetPass checks the phone and code and validates them
 * against that session. Success stores the phone and moves to step 2, where the new password is
 * checked and sent with the validated phone. A successful reset opens the login screen with the
 * phone prefilled and closes this one.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.ForgetPassContract;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.ForgetPassActivity;
import com.BRIRARO.jishismart.view.Activity.LoginActivity;

import java.util.UUID;

import org.json.JSONObject;

public class ForgetPassPresenter extends BasePresenter implements
		ForgetPassContract.Presenter {
	/**
	 * validatedPhone is set only after the server accepts the code, so step 2 resets the verified
	 * phone rather than whatever is typed later. session stays null until a code has been
	 * requested.
	 */
	private String validatedPhone, session;

	/**
	 * currentStep starts at 1 and is raised only by a successful validation. currentTime counts
	 * down the seconds left before the code can be resent.
	 */
	private int currentTime, currentStep = 1;

	private final int TOTAL_TIME = 60;

	/**
	 * Built with the no-argument constructor, so it runs posted work on the looper of the thread
	 * that creates the presenter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public ForgetPassPresenter() {
		currentTime = TOTAL_TIME;
	}

	@Override
	public ForgetPassActivity getView() {
		return (ForgetPassActivity) super.getView();
	}

	@Override
	public void forgetPass() {
		if (currentStep == 1) {
			String username = getView().getUsername();
			// Only an exact length of 11 characters is checked here, not that the characters are
			// digits.
			if (username.length() == 11) {
				if (!"".equals(getView().getValidationCode())) {
					new ValidateTask(session, username,
							getView().getValidationCode()).execute();
				} else
					getView().setValidationError(
							getView().getString(R.string.validation_code_empty));
			} else {
				getView().setTelError(
						getView().getString(R.string.tel_number_incorrect));
			}
		} else {
			String newPassword = getView().getNewPassword();
			String newConfirmPassword = getView().getConfirmNewPassword();
			// Example: "12345" fails the length rule, while "123456" passes and must then equal
			// the confirmation. The reset is sent only when a network is available, with no
			// message shown otherwise.
			if (newPassword.length() >= 6) {
				if (newPassword.equals(newConfirmPassword)) {
					if (NetManager.getNetManager().isNetworkAvailable(getView()))
						new ResetPassTask(validatedPhone, newPassword)
							.execute();
				} else {
					getView().setConfirmPassError(
							getView().getString(R.string.password_not_confirm));
				}
			} else {
				getView().setNewPassError(
						getView().getString(R.string.password_length_incorrect));
			}
		}
	}

	@Override
	public void sendValidationCode() {
		// A fresh session per request ties the later validation to this specific SMS. The session
		// is the phone followed by the UUID text.
		session = getView().getUsername() + UUID.randomUUID().toString();
		new SendShortMessage(session, getView().getUsername()).execute();
	}

	class SendShortMessage extends AsyncTask {

		private String session, phone;

		public SendShortMessage(String session, String phone) {
			this.session = session;
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return NetManager.getNetManager().sendShortMessageByForget(session, phone);
		}

		@Override
		protected void onPostExecute(Object o) {
			if (getView() != null) {
				getView().hideLoading();
				String result = o.toString();
				if (result.equals("SERVER_EXCEPTION")) {
					getView().showToast(R.string.internet_exception);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// The info text is shown whatever the result, so failures reported by the
						// server still reach the user.
						if (jsonObject.getInt("result") == 1) {
							startTimeing();
						}
						String info = jsonObject.getString("info");
						getView().showLongToast(info);
					} catch (Exception e) {
						e.printStackTrace();
						getView().showToast(R.string.exception);
					}
				}
			}
		}
	}

	/**
	 * The first run happens at once and each later run follows one second after the last. Starting
	 * from 60, the runs show 59, 58 and so on down to 0, rescheduling each time. The next run sees
	 * 0, re-enables the control and resets the counter to 60, so the control stays disabled for
	 * about 60 seconds.
	 */
	private void startTimeing() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getView() != null) {
					if (currentTime > 0) {
						getView().disableValidation();
						currentTime--;
						getView().setValidateTime(currentTime);
						mHandler.postDelayed(this, 1000);
					} else {
						getView().enableValidation();
						currentTime = TOTAL_TIME;
						getView().enableValidation();
					}
				}
			}
		});
	}

	class ValidateTask extends AsyncTask {

		private String session;

		private String phone;

		private String code;

		public ValidateTask(String session, String phone, String code) {
			this.session = session;
			this.phone = phone;
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return NetManager.getNetManager().validateShortMessage(session, phone,
					code);
		}

		@Override
		protected void onPostExecute(Object o) {
			if (getView() != null) {
				getView().hideLoading();
				String result = o.toString();
				if (result.equals("SERVER_EXCEPTION")) {
					getView().showToast(R.string.internet_exception);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A result of 1 means the code was accepted. The phone from this request,
						// not the current field, becomes the one to reset.
						if (jsonObject.getInt("result") == 1) {
							validatedPhone = phone;
							currentStep++;
							getView().nextStep();
						} else {
							String info = jsonObject.getString("info");
							getView().showLongToast(info);
						}
					} catch (Exception e) {
						e.printStackTrace();
						getView().showToast(R.string.exception);
					}
				}
			}
		}
	}

	private class ResetPassTask extends AsyncTask {
		private String phone, pass;

		public ResetPassTask(String phone, String pass) {
			this.phone = phone;
			this.pass = pass;
		}

		@Override
		protected void onPreExecute() {
			getView().showLoading();
		}

		@Override
		protected String doInBackground(Object... o) {
			return NetManager.getNetManager().resetPass(phone, pass);
		}

		@Override
		protected void onPostExecute(Object o) {
			if (getView() != null) {
				String result = o.toString();
				getView().hideLoading();
				// The reset call returns plain strings: "success", "SERVER_EXCEPTION", "fail", or
				// any other text, which is shown as it is.
				if (result.equals("success")) {
					getView().showToast(getView().getString(R.string.re_login));
					Intent intent = new Intent(getView(), LoginActivity.class);
					intent.putExtra("LAST_USERNAME", phone);
					getView().startActivity(intent);
					getView().finish();
				} else if (result.equals("SERVER_EXCEPTION")) {
					getView().showToast(getView().getString(R.string.internet_exception));
				} else if ("fail".equals(result)) {
					getView().showToast(getView().getString(R.string.fail));
				} else
					getView().showToast(result);
			}
		}
	}

}
