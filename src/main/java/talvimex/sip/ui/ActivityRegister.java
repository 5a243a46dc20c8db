/*
 * Drives a phone-number registration screen. Tapping the SMS button shows a DialogImCode2, and an
 * EventBus CodeResult tagged with the same string supplies the tokens for the SMS code request.
 * The register button validates the form and sends the number, password and code. Network replies
 * reach the main thread through runOnUiThread or the shared Handler, which also runs a 120-second
 * countdown on the SMS button. Numeric registration replies are mapped to user messages, and on
 * success the credentials are saved and the login screen is opened.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.solreren.hidecall.R;
import cn.solreren.services.ApiConfig;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import talvimex.sip.models.CodeResult;
import talvimex.sip.ui.utils.ActionModeCallbackInterceptor;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRegister extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Message codes for the handler; they share one what space with REGISTER_RESULT, so all three
	 * values must stay distinct.
	 */
	private static final int CUT_DOWN_SECONDS = 1;
	private static final int RESUME = 2;
	private EditText etNumber;
	private EditText etPwd;
	private EditText etPwdCfm;
	private EditText etSmsCode;
	private CheckBox cbReg;// 注册协议
	private CheckBox cbProv;// 隐私协议
	// 倒计时按钮
	private Button btnGetSmsCode;
	/**
	 * One service instance serves both the SMS code request and the register call.
	 */
	private CallApiService mCallApiService = new CallApiService();
	/**
	 * Built lazily on the first SMS-button tap and reused after that; set back to null once a
	 * matching CodeResult arrives, so the next tap builds a fresh dialog.
	 */
	private DialogImCode2 mDialogImCode2 = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		viewInit();
		fullWindow(true);
		// Registering lets onEventMainThread receive CodeResult events; the check avoids
		// EventBus's error when the same object is registered a second time.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the bus from holding a reference to, and delivering events into, a
		// destroyed activity.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void viewInit() {
		super.viewInit();
		showBackButton();
		setMyTitle("注册");
		etNumber = findViewById(R.id.et_number);
		etPwd = findViewById(R.id.et_pwd);
		etPwdCfm = findViewById(R.id.et_pwd_cfm);
		etSmsCode = findViewById(R.id.et_sms_code);
		btnGetSmsCode = findViewById(R.id.btn_get_sms_code);
		btnGetSmsCode.setOnClickListener(this);
		cbReg = findViewById(R.id.cb_protocol);
		cbProv = findViewById(R.id.cb_provicy);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.tv_protocol).setOnClickListener(this);
		findViewById(R.id.tv_provicy).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);

		// Long-press is turned off for each input field; the block below adds a selection callback
		// on newer platforms.
		etNumber.setLongClickable(false);// 设置EditTex长按无效
		etPwd.setLongClickable(false);
		etPwdCfm.setLongClickable(false);
		etSmsCode.setLongClickable(false);

		// The selection callback is installed only when MyApplication.isCompatible accepts API
		// level M, and each field gets its own interceptor instance.
		if (MyApplication.isCompatible(Build.VERSION_CODES.M)) {
			etNumber.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());// 设置EditText文字选择监听
			etPwd.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
			etPwdCfm.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
			etSmsCode.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_sms_code:
			if (mDialogImCode2 == null) {
				// The tag passed here is the same string onEventMainThread compares a CodeResult
				// against; the dialog's own callbacks are empty, so the SMS request starts only
				// from that event.
				mDialogImCode2 = new DialogImCode2(this, "REGISTER_SUCCESS", new DialogImCode2.DialogImCode2Listener() {
					@Override
					public void onCancelClick() {
					}

					@Override
					public void onOkClick(String str) {
					}
				});
			}
			mDialogImCode2.show();
			break;
		// Checks run in a fixed order and stop at the first failure: both agreement boxes, then
		// number presence and format, password, confirmation, SMS code, and finally password
		// match. Each failure shows a dialog, and field failures also move focus to the offending
		// input.
		case R.id.btn_register: {
			if (!cbReg.isChecked()) {
				TalvimexDialog dialog = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), "请先同意注册协议！", true, false, false);
				dialog.show();
				return;
			}

			if (!cbProv.isChecked()) {
				TalvimexDialog dialog = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), "请先同意隐私协议！", true, false, false);
				dialog.show();
				return;
			}
			final String number = etNumber.getText().toString();
			final String pwd = etPwd.getText().toString();
			final String pwdCfm = etPwdCfm.getText().toString();
			String smsCode = etSmsCode.getText().toString();
			if (StringTools.isNull(number)) {
				TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), getString(R.string.register_number_null), true, false, false);
				dg.show();
				etNumber.requestFocus();
				return;
			}

			if (!StringTools.isChinaMobilePhoneNumber(number)) {
				TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), "请输入11位手机号码！", true, false, false);
				dg.show();
				etNumber.requestFocus();
				return;
			}

			if (StringTools.isNull(pwd)) {
				TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), getString(R.string.register_pwd_null), true, false, false);
				dg.show();
				etPwd.requestFocus();
				return;
			}

			if (StringTools.isNull(pwdCfm)) {
				TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), getString(R.string.register_pwd_cfm_null), true, false, false);
				dg.show();
				etPwdCfm.requestFocus();
				return;
			}

			if (StringTools.isNull(smsCode)) {
				TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), "验证码不能为空！", true, false, false);
				dg.show();
				etSmsCode.requestFocus();
				return;
			}

			// Equality is checked only after every field is non-empty, and focus goes back to the
			// first password field, not to the confirmation.
			if (!pwd.equals(pwdCfm)) {
				TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), getString(R.string.register_pwd_and_cfm_not_same), true, false, false);
				dg.show();
				etPwd.requestFocus();
				return;
			}

			// Kept final so the callback can dismiss it once the reply arrives.
			final TalvimexDialog mRegisterDialog = new TalvimexDialog(this, null, getString(R.string.title_warning), getString(R.string.register_registering), false, true);
			mRegisterDialog.show();

			// No inviter is asked for on this screen, so it is always sent empty.
			String inviter = "";
			// The inviter is always empty here, and only the String overload of the callback is
			// used; the ReturnData overload is left empty.
			mCallApiService.register(number, pwd, inviter, smsCode, new HttpThirdApiResponseCallback() {
				@Override
				public void apiResponse(final String url, final ReturnData data) {

				}

				@Override
				public void apiResponse(String url, final String result) {
					// The reply is moved onto the UI thread, the progress dialog is dismissed, and
					// the raw string goes to the handler as REGISTER_RESULT under
					// DATA_REGISTER_RESULT.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Message msg = Message.obtain();
							msg.what = REGISTER_RESULT;
							Bundle data = new Bundle();
							data.putString(DATA_REGISTER_RESULT, result);
							msg.setData(data);
							if (mRegisterDialog != null) {
								mRegisterDialog.dismiss();
							}
							handle.sendMessage(msg);
						}
					});
				}
			});
		}
			break;
		case R.id.tv_protocol: {
			// 注册协议
			Intent itWebProc = new Intent(ActivityRegister.this, ActivityNews.class);
			// Each agreement screen gets its page id through the data.id extra, taken from
			// ApiConfig.
			itWebProc.putExtra("data.id", ApiConfig.getProtocolId());
			startActivity(itWebProc);
		}
			break;
		case R.id.tv_provicy: {
			// 隐私协议
			Intent itWebProc = new Intent(ActivityRegister.this, ActivityProvicy.class);
			itWebProc.putExtra("data.id", ApiConfig.getProvicyId());
			startActivity(itWebProc);
		}
			break;
		// Finishing returns to whichever activity started this screen.
		case R.id.btn_login:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Requests an SMS code for the typed number and passes the three CodeResult tokens through
	 * unchanged. The number checks are repeated here because this path is reached without pressing
	 * register.
	 */
	private void getSmsCode(String ncToken, String csessionId, String sig) {
		String number = etNumber.getText().toString();
		if (StringTools.isNull(number)) {
			TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, "获取验证码结果", getString(R.string.register_number_null), true, false, false);
			dg.show();
			etNumber.requestFocus();
			return;
		}

		if (!StringTools.isChinaMobilePhoneNumber(number)) {
			TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, "获取验证码结果", "请输入11位手机号码！", true, false, false);
			dg.show();
			etNumber.requestFocus();
			return;
		}
		final TalvimexDialog mGetCodeDialog = new TalvimexDialog(this, null, getString(R.string.title_warning), "正在获取验证码...", false, true);
		mGetCodeDialog.show();
		mCallApiService.getCode2022_2(number, ncToken, csessionId, sig, null, new HttpThirdApiResponseCallback() {
			@Override
			public void apiResponse(String url, final String result) {
				// With an empty reply, status stays null and the network-error text is shown.
				// Otherwise status and msg come from the JSON fields, and only status 0 counts as
				// sent.
				Integer parsedStatus = null;
				String msg = "网络不通畅！";
				if (!StringTools.isNull(result)) {
					JsonObject jsonResult = GsonTools.fromJson(result, JsonObject.class);
					parsedStatus = GsonTools.parseJsonNodeAsInt(jsonResult, "status");
					msg = GsonTools.parseJsonNodeAsString(jsonResult, "msg");
				}
				// Copied into finals so the Runnable can read them.
				final Integer status = parsedStatus;
				final String resultMsg = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mGetCodeDialog != null) {
							mGetCodeDialog.dismiss();
						}
						if (status != null && status.equals(0)) {
							new TalvimexDialog(ActivityRegister.this, new TalvimexDialog.TalvimexDialogListener() {
								@Override
								public void onOkClick() {
								}

								@Override
								public void onCancelClick() {

								}
							}, "获取验证码结果", "验证码已发送到您的手机，请注意查收！", true, false, false).show();
						} else {
							new TalvimexDialog(ActivityRegister.this, null, "获取验证码结果", resultMsg, true, false, false).show();
						}

					}
				});
				// The countdown starts only on success. It runs on a new thread so the one-second
				// sleeps never block the UI.
				if (status != null && status.equals(0)) {
					// 120秒倒计时，每秒通知一次按钮刷新
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// i runs from 120 down to 1 and arg1 is i - 1, so the button shows
							// 119s first and 0s last, about one second apart; an interrupt only
							// cuts short that step's sleep.
							for (int i = 120; i > 0; i--) {
								Message msg = new Message();
								msg.what = CUT_DOWN_SECONDS;
								msg.arg1 = i - 1;
								handle.sendMessage(msg);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Sent about 120 seconds after the start, and it re-enables the
							// button.
							Message msg = new Message();
							msg.what = RESUME;
							handle.sendMessage(msg);
						}
					};
					new Thread(runnable).start();
				}

			}

			@Override
			public void apiResponse(final String url, final ReturnData data) {

			}
		});
	}

	/**
	 * Message code and bundle key that pair the register callback with the handler's
	 * REGISTER_RESULT case.
	 */
	private final int REGISTER_RESULT = 1000;
	private final String DATA_REGISTER_RESULT = "data.register.result";

	/**
	 * Created with no explicit Looper, so it binds to the thread that constructs the activity,
	 * which is the main thread; every case touches views and relies on that.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Each tick disables the button and shows the remaining seconds, so no new request
				// can be started during the countdown.
				case CUT_DOWN_SECONDS: {
					btnGetSmsCode.setEnabled(false);
					btnGetSmsCode.setText(msg.arg1 + "s");
				}
				break;
				case RESUME: {
					btnGetSmsCode.setEnabled(true);
					btnGetSmsCode.setText("获取验证码");
				}
				break;
				case REGISTER_RESULT: {
					Bundle data = msg.getData();
					String result = data.getString(DATA_REGISTER_RESULT);
					// Any reply that is not a number, including null, becomes -1 and is treated as
					// a failure.
					Double rslt = Double.valueOf(0);
					try {
						rslt = Double.parseDouble(result);
					} catch (Exception e) {
						rslt = Double.valueOf(-1);
					}

					String strMsg = result;
					// Any non-negative number counts as success. For example, "5" parses to 5.0
					// and shows the success dialog, while "-2" parses to -2.0 and goes to the
					// error mapping.
					if (rslt >= 0) {// 有成功的返回
						MobclickAgent.onProfileSignIn(etNumber.getText().toString());
						TalvimexDialog dialog = new TalvimexDialog(ActivityRegister.this, new TalvimexDialog.TalvimexDialogListener() {
							@Override
							public void onOkClick() {
								// Credentials are saved only when the user confirms the success
								// dialog, and the phone number doubles as the username.
								CallBackPreferencesWrapper.getInstance().setPhoneNumber(etNumber.getText().toString());
								CallBackPreferencesWrapper.getInstance().setUsername(etNumber.getText().toString());
								CallBackPreferencesWrapper.getInstance().setPassword(etPwd.getText().toString());
								CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
								CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("PREF_IS_NEW", true);// 保存是否默认新用户写入到SharedPreference中.
								MobclickAgent.onProfileSignIn(etNumber.getText().toString());
								// The caller receives RESULT_OK, and the login screen is then
								// started with request code 1001.
								setResult(RESULT_OK);
								finish();
								Intent intent = new Intent(ActivityRegister.this, ActivityLogin.class);
								ActivityRegister.this.startActivityForResult(intent, 1001);
							}

							@Override
							public void onCancelClick() {

							}
						}, getString(R.string.register_dg_title), "注册成功！", true, false, false);

						dialog.show();
					} else {
						// A null or empty reply means a network problem. Codes -1 to -6 become
						// fixed messages, for example -2 for an existing user and -4 for a wrong
						// code, and any other text is shown as received.
						if (StringTools.isNull(strMsg)) {
							strMsg = "网络不通畅！";
						} else {
							if (strMsg.equals("0")) {
								TalvimexDialog dialog = new TalvimexDialog(ActivityRegister.this, new TalvimexDialog.TalvimexDialogListener() {

									@Override
									public void onOkClick() {
										CallBackPreferencesWrapper.getInstance().setPhoneNumber(etNumber.getText().toString());
										CallBackPreferencesWrapper.getInstance().setUsername(etNumber.getText().toString());
										CallBackPreferencesWrapper.getInstance().setPassword(etPwd.getText().toString());
										CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("PREF_IS_NEW", true);
										MobclickAgent.onProfileSignIn(etNumber.getText().toString());
										setResult(RESULT_OK);
										finish();
										final Intent intent = new Intent(ActivityRegister.this, ActivityLogin.class);
										ActivityRegister.this.startActivityForResult(intent, 1001);
									}

									@Override
									public void onCancelClick() {

									}
								}, getString(R.string.register_dg_title), "注册成功！", true, false, false);
								strMsg = "注册成功！";
								dialog.show();
							} else if (strMsg.equals("-1")) {
								strMsg = "归属代理ID 没找到！";
							} else if (strMsg.equals("-2")) {
								strMsg = "用户已经存在！";
							} else if (strMsg.equals("-3")) {
								strMsg = "参数不对！";
							} else if (strMsg.equals("-4")) {
								strMsg = "验证码错误！";
							} else if (strMsg.equals("-5")) {
								strMsg = "手机格式不对！";
							} else if (strMsg.equals("-6")) {
								strMsg = "注册太快！";
							}
						}
						// Shows the mapped message, or the raw reply when no mapping matched.
						TalvimexDialog dg = new TalvimexDialog(ActivityRegister.this, null, getString(R.string.register_dg_title), strMsg, true, false, false);
						dg.show();
					}
				}
			}

		}
	};

	/**
	 * Only CodeResults tagged with the string given to DialogImCode2 go on. The work is posted to
	 * the UI thread because it dismisses a dialog and reads an EditText.
	 */
	@Subscribe
	public void onEventMainThread(final CodeResult codeResult) {
		if (codeResult != null) {
			if("REGISTER_SUCCESS".equals(codeResult.getResult())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mDialogImCode2 != null) {
							mDialogImCode2.dismiss();
							mDialogImCode2 = null;
						}
						// The dialog is dismissed and forgotten before the SMS request, so a later
						// tap creates a new one.
						getSmsCode(codeResult.getNc_token(), codeResult.getCsessionid(), codeResult.getSig());
					}
				});
			}
		}
	}
}
