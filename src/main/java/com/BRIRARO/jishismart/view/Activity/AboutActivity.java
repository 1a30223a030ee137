/*
 * Shows the app version: onCreate attaches an AboutPresenter before anything calls getPresenter,
 * builds the layout, then asks the presenter for the version, which comes back through setVersion
 * into the text view.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AboutContract;
import com.BRIRARO.jishismart.presenter.AboutPresenter;

public class AboutActivity extends BaseActivity implements AboutContract.View, View.OnClickListener {
	private TextView tvVersion;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPresenter(new AboutPresenter());
		setContentView(R.layout.activity_about);
		initUI();
		// initUI runs first so tvVersion is found before the presenter can call back into
		// setVersion.
		getPresenter().getVersion();
	}

	private void initUI() {
		tvVersion = (TextView) findViewById(R.id.tvVersion);
	}

	@Override
	public AboutPresenter getPresenter() {
		return (AboutPresenter) super.getPresenter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void setVersion(String version) {
		// Puts a fixed label in front of the version string.
		tvVersion.setText("版本号：" + version);

	}

}
