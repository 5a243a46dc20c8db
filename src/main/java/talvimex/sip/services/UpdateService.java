/*
 * Runs a one-shot update check. onStartCommand requests the latest version, and the callback
 * compares its versioncode with the installed one. showResult then moves to the main thread,
 * dismisses ActivityMoreSettings' current dialog, shows the outcome there and stops the service.
 * When that screen no longer exists, nothing is shown, but the service still stops.
 */
package talvimex.sip.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;

import talvimex.sip.ui.ActivityMoreSettings;
import talvimex.sip.ui.MyApplication;
import talvimex.sip.ui.TalvimexDialog;

/**
 * 功能描述：检查更新。比较后台的最新版本号与本应用的版本号，关闭"正在检查"提示，
 * 有新版本时提供下载，否则提示已是最新版本
 */
public class UpdateService extends Service {
    private CallApiService mCallApiService = new CallApiService();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Replies arrive on OkHttp's thread, which is why showResult posts to the main looper.
        mCallApiService.getUpdate(new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String aRequestUrl, String aCallResult) {
                // A body that is not JSON, that lacks datas, or whose versioncode is absent or not
                // numeric ends in the failure message.
                JsonObject datas = GsonTools.parseJsonNodeAsObject(GsonTools.fromJson(aCallResult, JsonObject.class), "datas");
                Integer versionCode = GsonTools.parseJsonNodeAsInt(datas, "versioncode");
                if (versionCode == null) {
                    showResult("检查更新失败！", null);
                } else if (versionCode > MyApplication.getInstance().getVersionCode()) {
                    showResult("发现新版本 " + GsonTools.parseJsonNodeAsString(datas, "versionname") + "，是否下载？",
                            GsonTools.parseJsonNodeAsString(datas, "url"));
                } else {
                    showResult("当前已是最新版本！", null);
                }
            }

            @Override
            public void apiResponse(String aRequestUrl, ReturnData aCallResult) {
                showResult("网络错误，检查更新失败！", null);
            }
        });
        // If the process is killed before the reply arrives, the check is not restarted.
        return START_NOT_STICKY;
    }

    private void showResult(final String msg, final String downloadUrl) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final ActivityMoreSettings activity = ActivityMoreSettings.getInstance();
                if (activity != null) {
                    if (activity.dialog != null) {
                        activity.dialog.dismiss();
                    }
                    // With no url in the reply, no listener is built, so a newer version still
                    // shows its prompt but gets no download action.
                    TalvimexDialog.TalvimexDialogListener listener = downloadUrl == null ? null : new TalvimexDialog.TalvimexDialogListener() {
                        @Override
                        public void onOkClick() {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    };
                    new TalvimexDialog(activity, listener, activity.getString(R.string.title_warning), msg, true, false, downloadUrl != null).show();
                }
                // Runs whether or not a dialog was shown, so each check ends the service.
                stopSelf();
            }
        });
    }
}
