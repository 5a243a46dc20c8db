/*
 * Deletes the signed-in account after SMS verification. One click handler serves both the "get
 * code" and "unregister" buttons. It sends either the code request or the unregister request for
 * the stored phone number. The shared callback parses the reply, then on the UI thread dismisses
 * the progress dialog. It then either signs the user out and opens login, or shows a message
 * dialog.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

public class ActivityUnregister extends MyBaseActivity implements View.OnClickListener {
	private EditText etSmsCode;
	private CallApiService mCallApiService = new CallApiService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unregister);
		viewInit();
	}

	@Override
	protected void viewInit() {
		super.viewInit();
		showBackButton();
		setMyTitle("注销账号");
		((TextView) findViewById(R.id.tv_number)).setText("账号：" + CallBackPreferencesWrapper.getInstance().getPhoneNumber());
		etSmsCode = findViewById(R.id.et_sms_code);
		findViewById(R.id.btn_get_sms_code).setOnClickListener(this);
		findViewById(R.id.btn_unregister).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the get-code button is treated as the unregister button.
		final boolean getCode = v.getId() == R.id.btn_get_sms_code;
		String number = CallBackPreferencesWrapper.getInstance().getPhoneNumber();
		String code = etSmsCode.getText().toString();
		// A code is required only for unregistering; requesting a code needs just the stored
		// number.
		if (!getCode && StringTools.isNull(code)) {
			new TalvimexDialog(this, null, "注销账号", "验证码不能为空！", true, false, false).show();
			return;
		}
		final TalvimexDialog progress = new TalvimexDialog(this, null, getString(R.string.title_warning), "请稍候...", false, true);
		progress.show();
		HttpThirdApiResponseCallback callback = new HttpThirdApiResponseCallback() {
			@Override
			public void apiResponse(String url, String result) {
				// Parsing happens on the callback's own thread; only the extracted status and
				// message are handed to the UI runnable.
				JsonObject json = GsonTools.fromJson(result, JsonObject.class);
				final Integer status = GsonTools.parseJsonNodeAsInt(json, "status");
				final String msg = GsonTools.parseJsonNodeAsString(json, "msg");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						boolean ok = status != null && status.equals(1);
						// On unregister success, the first-launch flag is cleared, which makes
						// TabHomeActivity.onCreate start login again on the next launch. The call
						// key and the password are cleared too.
						if (ok && !getCode) {
							// 与“退出登录”一样清除登录，再去登录
							CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_launch_suceeded_once_key", false);
							CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_call_key", "");
							CallBackPreferencesWrapper.getInstance().setPassword("");
							MobclickAgent.onProfileSignOff();
							// Login is started through TabHomeActivity with REQUEST_LOGIN, so a
							// refused login finishes the home screen as well. The direct start is
							// used when no home instance exists.
							if (TabHomeActivity.getInstance() != null) {
								TabHomeActivity.getInstance().startActivityForResult(new Intent(TabHomeActivity.getInstance(), ActivityLogin.class), TabHomeActivity.REQUEST_LOGIN);
							} else {
								startActivity(new Intent(ActivityUnregister.this, ActivityLogin.class));
							}
							finish();
						} else {
							// Status 1 on a code request means the SMS was sent. A failure shows
							// the server's message, or a "network not smooth" text when the reply
							// carried none.
							String text = ok ? "验证码已发送到您的手机，请注意查收！" : StringTools.isNull(msg) ? "网络不通畅！" : msg;
							new TalvimexDialog(ActivityUnregister.this, null, "注销账号", text, true, false, false).show();
						}
					}
				});
			}

			@Override
			public void apiResponse(String url, ReturnData data) {
				// Reuses the string handler with a null body, so both callback kinds share one
				// reply path.
				apiResponse(url, (String) null);
			}
		};
		if (getCode) {
			mCallApiService.getUnregisterCode(number, callback);
		} else {
			mCallApiService.unregister(number, code, callback);
		}
	}
}
