/*
 * Lets the user name a gateway, identified by the uuid and mac from the launching Intent, and
 * attach it either to an existing family or to a newly named one. A radio group switches between
 * two fragments in one container: SelectFamilyFragment is placed at start, and InputFamilyFragment
 * is created and added the first time it is chosen, after which switches only hide and show. On
 * confirm the name is checked and the presenter's addGateway is called with either a family id or
 * a family name.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AddGatewayContract;
import com.BRIRARO.jishismart.presenter.AddGatewayPresenter;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Fragment.InputFamilyFragment;
import com.BRIRARO.jishismart.view.Fragment.SelectFamilyFragment;

public class AddGatewayActivity extends BaseActivity implements AddGatewayContract.View, View.OnClickListener {
	private EditText etGatewayName;
	private RadioGroup rg;

	private SelectFamilyFragment selectFamilyFragment;
	private InputFamilyFragment inputFamilyFragment;

	private String uuid, mac;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPresenter(new AddGatewayPresenter());
		// uuid and mac are null if the Intent lacks these extras; they are passed to addGateway
		// unchanged.
		uuid = getIntent().getStringExtra("uuid");
		mac = getIntent().getStringExtra("mac");
		setContentView(R.layout.activity_add_gateway);
		initUI();
		initPage();
	}

	@Override
	public AddGatewayPresenter getPresenter() {
		return (AddGatewayPresenter) super.getPresenter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.btnFirstAddGateway:
			// 禁止输入特殊字符
			Tools tools = new Tools();
			tools.setEditTextInhibitInputSpeChat(this, etGatewayName);
			String gatewayName = etGatewayName.getText().toString().trim();
			// The trimmed name must be nonempty; a name of only spaces counts as empty and sets an
			// error on the field.
			if (!"".equals(gatewayName)) {
				// The checked button picks the addGateway overload: an int id for rbSelect, a
				// String family name for rbInput.
				switch (rg.getCheckedRadioButtonId()) {
				case R.id.rbSelect:
					int familyId = selectFamilyFragment.getFamilyId();
					// A family id of -1 is taken as no family to choose, so a toast is shown
					// instead of sending a request.
					if (familyId != -1)
						getPresenter().addGateway(uuid, gatewayName, familyId, mac);
					else
						showToast(R.string.have_not_family_yet);
					break;
				case R.id.rbInput:
					String familyName = inputFamilyFragment.getFamilyName();
					if (!"".equals(familyName))
						getPresenter().addGateway(uuid, gatewayName, familyName, mac);
					else
						inputFamilyFragment.setError(R.string.family_name_empty);

					break;

				default:
					break;
				}

			} else {
				etGatewayName.setError(getString(R.string.gateway_name_empty));
			}
			break;

		default:
			break;
		}
	}

	private void initUI() {
		etGatewayName = (EditText) findViewById(R.id.etGatewayName);
		//禁止输入特殊字符
        new Tools().setEditTextInhibitInputSpeChat(this, etGatewayName);
		rg = (RadioGroup) findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				switch (checkedId) {
				case R.id.rbSelect:
					toSelectFamily();
					break;
				case R.id.rbInput:
					toInputFamily();
					break;

				default:
					break;
				}

			}
		});

	}

	private void initPage() {
		// 第一次进入默认选择家庭页面
		selectFamilyFragment = new SelectFamilyFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// replace makes the select fragment the first page in layoutContent; toInputFamily later
		// adds beside it rather than replacing it.
		fragmentTransaction.replace(R.id.layoutContent, selectFamilyFragment);
		fragmentTransaction.commit();

	}

	private void toSelectFamily() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.hide(inputFamilyFragment).show(selectFamilyFragment).commit();
	}

	private void toInputFamily() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// After the first add, isAdded is true and the same instance is only shown again, so text
		// typed earlier stays.
		if (inputFamilyFragment == null) {
			inputFamilyFragment = new InputFamilyFragment();
		}

		if (inputFamilyFragment.isAdded()) {
			fragmentTransaction.hide(selectFamilyFragment).show(inputFamilyFragment).commit();
		} else {
			fragmentTransaction.hide(selectFamilyFragment).add(R.id.layoutContent, inputFamilyFragment).commit();
		}
	}

}
