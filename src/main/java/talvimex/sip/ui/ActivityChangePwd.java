/*
 * Checks the old, new and confirmation passwords in order and shows the first problem found. It
 * then sends the change with the saved phone number while a progress dialog is up. The reply is
 * parsed off the main thread and handled on it. Status 1 saves the new password locally and closes
 * the screen once the success dialog's OK is tapped; any other result shows the server's msg or a
 * network message.
 */
package talvimex.sip.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

public class ActivityChangePwd extends MyBaseActivity implements View.OnClickListener {
	private EditText etOldPwd;
	private EditText etPwd;
	private EditText etPwdCfm;
	private CallApiService mCallApiService = new CallApiService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		viewInit();
	}

	@Override
	protected void viewInit() {
		super.viewInit();
		showBackButton();
		setMyTitle("修改密码");
		etOldPwd = findViewById(R.id.et_old_pwd);
		etPwd = findViewById(R.id.et_pwd);
		etPwdCfm = findViewById(R.id.et_pwd_cfm);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	private void tell(String msg, TalvimexDialog.TalvimexDialogListener listener) {
		new TalvimexDialog(this, listener, "修改密码", msg, true, false, false).show();
	}

	@Override
	public void onClick(View v) {
		String oldPwd = etOldPwd.getText().toString();
		// final because the callback saves it after the server accepts the change.
		final String pwd = etPwd.getText().toString();
		String pwdCfm = etPwdCfm.getText().toString();
		if (StringTools.isNull(oldPwd)) {
			tell("原密码不能为空！", null);
		} else if (StringTools.isNull(pwd)) {
			tell(getString(R.string.register_pwd_null), null);
		} else if (StringTools.isNull(pwdCfm)) {
			tell(getString(R.string.register_pwd_cfm_null), null);
		} else if (!pwd.equals(pwdCfm)) {
			tell(getString(R.string.register_pwd_and_cfm_not_same), null);
		} else {
			final TalvimexDialog progress = new TalvimexDialog(this, null, getString(R.string.title_warning), "正在修改密码...", false, true);
			progress.show();
			mCallApiService.changePwd(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), oldPwd, pwd, new HttpThirdApiResponseCallback() {
				@Override
				public void apiResponse(String url, String result) {
					JsonObject json = GsonTools.fromJson(result, JsonObject.class);
					// Read here on OkHttp's thread and captured as finals for the UI runnable.
					final Integer status = GsonTools.parseJsonNodeAsInt(json, "status");
					final String msg = GsonTools.parseJsonNodeAsString(json, "msg");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							if (status != null && status.equals(1)) {
								// Saved only after the server accepts it, so the stored password
								// matches the one the server now expects.
								CallBackPreferencesWrapper.getInstance().setPassword(pwd);
								tell("密码修改成功！", new TalvimexDialog.TalvimexDialogListener() {
									@Override
									public void onOkClick() {
										finish();
									}

									@Override
									public void onCancelClick() {
									}
								});
							} else {
								tell(StringTools.isNull(msg) ? "网络不通畅！" : msg, null);
							}
						}
					});
				}

				@Override
				public void apiResponse(String url, ReturnData data) {
					// The cast picks the String overload, since a bare null would match both. The
					// null body then parses to nothing, status stays null, and the user sees
					// "网络不通畅！".
					apiResponse(url, (String) null);
				}
			});
		}
	}
}
