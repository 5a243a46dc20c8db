/*
 * Logs in with the number and password typed on screen, both pre-filled from saved preferences, or
 * opens registration. A reply with status 1 stores the call key from datas, the number as both
 * phone number and user name, the password and a launch flag. It then records an analytics sign-in
 * and returns RESULT_OK. Other replies and network failures show the server's msg or a network
 * message.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

public class ActivityLogin extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Request code that lets onActivityResult recognise the registration screen's result.
	 */
	private static final int REQUEST_REGISTER = 1;
	private EditText etNumber;
	private EditText etPwd;
	private CallApiService mCallApiService = new CallApiService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		viewInit();
	}

	@Override
	protected void viewInit() {
		super.viewInit();
		setMyTitle("登录");
		etNumber = findViewById(R.id.et_number);
		etPwd = findViewById(R.id.et_pwd);
		etNumber.setText(CallBackPreferencesWrapper.getInstance().getPhoneNumber());
		etPwd.setText(CallBackPreferencesWrapper.getInstance().getPassword());
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功后注册页已另开登录页，本页交还结果后退出
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The register button leaves at once; every other click on this listener is treated as a
		// login.
		if (v.getId() == R.id.btn_register) {
			startActivityForResult(new Intent(this, ActivityRegister.class), REQUEST_REGISTER);
			return;
		}
		final String number = etNumber.getText().toString();
		final String pwd = etPwd.getText().toString();
		if (StringTools.isNull(number) || StringTools.isNull(pwd)) {
			// When both fields are empty, the number message is shown, because the number is
			// checked first.
			new TalvimexDialog(this, null, "登录", StringTools.isNull(number) ? getString(R.string.register_number_null) : getString(R.string.register_pwd_null), true, false, false).show();
			return;
		}
		final TalvimexDialog progress = new TalvimexDialog(this, null, getString(R.string.title_warning), "正在登录...", false, true);
		progress.show();
		mCallApiService.login2(number, pwd, new HttpThirdApiResponseCallback() {
			@Override
			public void apiResponse(String url, String result) {
				JsonObject json = GsonTools.fromJson(result, JsonObject.class);
				// Parsed on OkHttp's thread; only the final values cross into the UI runnable.
				final Integer status = GsonTools.parseJsonNodeAsInt(json, "status");
				final String msg = GsonTools.parseJsonNodeAsString(json, "msg");
				// Null when datas or its key is absent; the chain needs no checks because each
				// reader passes null through.
				final String key = GsonTools.parseJsonNodeAsString(GsonTools.parseJsonNodeAsObject(json, "datas"), "key");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (status != null && status.equals(1)) {
							CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
							// These writes happen only on status 1, so a failed attempt leaves the
							// previous saved login intact.
							prefs.setPreferenceStringValue("pref_call_key", key);
							prefs.setPhoneNumber(number);
							prefs.setUsername(number);
							prefs.setPassword(pwd);
							prefs.setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
							MobclickAgent.onProfileSignIn(number);
							setResult(RESULT_OK);
							finish();
						} else {
							new TalvimexDialog(ActivityLogin.this, null, "登录", StringTools.isNull(msg) ? "网络不通畅！" : msg, true, false, false).show();
						}
					}
				});
			}

			@Override
			public void apiResponse(String url, ReturnData data) {
				// Casting null selects the String overload, which then reports a failure because
				// status cannot be read.
				apiResponse(url, (String) null);
			}
		});
	}
}
