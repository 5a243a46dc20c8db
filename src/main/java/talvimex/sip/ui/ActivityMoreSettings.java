/*
 * Settings screen that sends every row's tap to one click handler, which opens a sub-screen, shows
 * a dialog, starts the update service or clears the stored login. Each resume shows the saved
 * username again and fetches the announcement through the call API service. The response callback
 * moves to the UI thread, reads the status/datas JSON and shows the item title, which then opens
 * the item when tapped. The static instance is set in onCreate and cleared in onDestroy, so
 * getInstance returns null while no screen exists.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.AdItem;
import cn.solreren.services.ApiConfig;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import talvimex.sip.services.UpdateService;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

public class ActivityMoreSettings extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Holds the most recently created screen; reset to null when it is destroyed.
	 */
	private static ActivityMoreSettings instance = null;

	private TextView tvUserId, tvNews;

	/**
	 * Public handle on the update-check dialog; null until the update row is first tapped, and
	 * replaced by a new dialog on each tap.
	 */
	public TalvimexDialog dialog;
	private CallApiService mCallApiService = new CallApiService();

	public static ActivityMoreSettings getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before the layout is inflated, so getInstance returns this screen from the
		// start of creation.
		instance = this;
		setContentView(R.layout.activity_more_settings);
		viewInit();
		fullWindow(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than only at creation, so a username changed elsewhere (for
		// example after logging in) shows on return, and the announcement is fetched again.
		tvUserId.setText(CallBackPreferencesWrapper.getInstance().getUsername());
		initData();
	}

	protected void viewInit() {
		super.viewInit();
		setSwipeBackEnable(false);
		tvUserId = findViewById(R.id.tv_user_id);
		tvNews = findViewById(R.id.tv_news);

		// Each row hands its tap to onClick below, which dispatches on the view id; an id with no
		// case reaches default and does nothing.
		findViewById(R.id.layout_news).setOnClickListener(this);
		findViewById(R.id.layout_query_balance).setOnClickListener(this);
		findViewById(R.id.layout_change_pwd).setOnClickListener(this);
		findViewById(R.id.layout_tone).setOnClickListener(this);
		findViewById(R.id.layout_dial_setting).setOnClickListener(this);
		findViewById(R.id.layout_setting_province).setOnClickListener(this);//设置归属地
		findViewById(R.id.layout_setting_tc).setOnClickListener(this);//拨号通道
		findViewById(R.id.layout_update).setOnClickListener(this);
		findViewById(R.id.layout_logout).setOnClickListener(this);
		findViewById(R.id.layout_exit).setOnClickListener(this);
		findViewById(R.id.layout_about).setOnClickListener(this);
		findViewById(R.id.layout_help).setOnClickListener(this);
		findViewById(R.id.layout_provicy).setOnClickListener(this);
		findViewById(R.id.layout_unregister).setOnClickListener(this);
	}

	private void initData() {
		//获取公告信息
		String registerNotice = ApiConfig.getContentUrl(ApiConfig.getNewsId());
		mCallApiService.get(registerNotice, new HttpThirdApiResponseCallback() {
			@Override
			public void apiResponse(String aRequestUrl, String aCallResult) {
				// The callback is not assumed to run on the main thread, so parsing and view
				// updates are posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JsonObject results = GsonTools.fromJson(aCallResult, JsonObject.class);
						Integer sts = GsonTools.parseJsonNodeAsInt(results, "status");
						String msg = GsonTools.parseJsonNodeAsString(results, "msg");
						// Only status 1 counts as success; a missing status (null) or any other
						// value leaves the news line as it was.
						if (sts != null && sts.equals(1)) {
							JsonObject datas = GsonTools.parseJsonNodeAsObject(results, "datas");
							// The datas node is serialised back to text and parsed again to bind
							// it to AdItem.
							AdItem adItem = GsonTools.fromJson(GsonTools.toJson(datas), AdItem.class);
							if (adItem != null) {
								String title = adItem.getTitle();
								// An empty title is replaced by a "no news yet" placeholder before
								// being shown.
								if (StringTools.isNull(title)) {
									title = "暂无消息";
								}
								if (!StringTools.isNull(title)) {
									tvNews.setText(title);

									// The listener is replaced on each successful fetch and opens
									// this item's own id, while the news row opens the configured
									// announcement id.
									tvNews.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											//查看公告详情
											Intent intent = new Intent(ActivityMoreSettings.this, ActivityNews.class);
											intent.putExtra("data.id", adItem.getId());
											startActivity(intent);
										}
									});
								}
							}
						}
					}
				});
			}

			@Override
			public void apiResponse(String aRequestUrl, ReturnData aCallResult) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.layout_news: {
				Intent intent = new Intent(ActivityMoreSettings.this, ActivityNews.class);
				intent.putExtra("data.id", ApiConfig.getNewsId());
				startActivity(intent);
				break;
			}
			case R.id.layout_query_balance: {
				Intent intent = new Intent(ActivityMoreSettings.this, ActivityQueryBalance.class);
				startActivity(intent);
				break;
			}
			case R.id.layout_change_pwd:
				Intent intent = new Intent(ActivityMoreSettings.this, ActivityChangePwd.class);
				startActivity(intent);
				break;
			case R.id.layout_tone:
				startActivity(new Intent(ActivityMoreSettings.this, ActivitySetTone.class));
				break;
			case R.id.layout_dial_setting:
				new DialogSettingDial(this).show();
				break;
			case R.id.layout_about:
				startActivity(new Intent(ActivityMoreSettings.this, ActivityNewKeFu.class));
				break;
			case R.id.layout_update:
				// The update check itself runs in UpdateService; the dialog only tells the user
				// that a check is under way and is kept in the public dialog field.
				startService(new Intent(ActivityMoreSettings.this, UpdateService.class));
				//显示检测提示
				dialog = new TalvimexDialog(this, null, getString(R.string.title_warning), getString(R.string.text_checking_update), false, true);
				dialog.show();
				break;
			case R.id.layout_unregister:
				// An empty or missing call key means no login: login is started from the home tab
				// so its result returns there under REQUEST_LOGIN; otherwise the unregister screen
				// opens.
				String callKey = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key");
				if (StringTools.isNull(callKey)) {
					Toast.makeText(this, "请先登录后再操作！", Toast.LENGTH_SHORT).show();
					TabHomeActivity.getInstance().startActivityForResult(new Intent(TabHomeActivity.getInstance(), ActivityLogin.class), TabHomeActivity.REQUEST_LOGIN);
				} else {
					startActivity(new Intent(ActivityMoreSettings.this, ActivityUnregister.class));
				}
				break;
			case R.id.layout_setting_province:
				new DialogSettingProvince(this).show();
				break;
			case R.id.layout_setting_tc:
				new DialogSettingTC(this).show();
				break;
			case R.id.layout_help://帮助中心
			{
				Intent helpIntent = new Intent(ActivityMoreSettings.this, ActivityNews.class);
				helpIntent.putExtra("data.id", ApiConfig.getHelpId());
				startActivity(helpIntent);
			}
			break;
			case R.id.layout_provicy:{
				Intent privacyIntent = new Intent(ActivityMoreSettings.this, ActivityProvicy.class);
				privacyIntent.putExtra("data.id", ApiConfig.getProvicyId());
				startActivity(privacyIntent);
			}
			break;
			// Logout and exit share one path: clear the first-launch flag, the call key and the
			// password, sign the analytics profile off, then open login.
			case R.id.layout_logout:
			case R.id.layout_exit:
				try {
					CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_launch_suceeded_once_key", false);
					CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_call_key", "");
					CallBackPreferencesWrapper.getInstance().setPassword("");
					MobclickAgent.onProfileSignOff();
					// Starting login from the home tab lets that tab receive the result under
					// REQUEST_LOGIN; without a home tab this screen starts login directly, and no
					// result is returned to anyone.
					if (TabHomeActivity.getInstance() != null) {
						TabHomeActivity.getInstance().startActivityForResult(new Intent(TabHomeActivity.getInstance(), ActivityLogin.class), TabHomeActivity.REQUEST_LOGIN);

					} else {
						startActivity(new Intent(ActivityMoreSettings.this, ActivityLogin.class));
					}

				} catch (Exception e) {
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared so getInstance no longer hands out this screen once it is destroyed.
		instance = null;
		super.onDestroy();
	}

}
