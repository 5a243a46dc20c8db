/*
 * Runs the app once under Robolectric and records what a user would see. It sets the server URL
 * preference and registers the empty contacts and call-log provider, then builds TabHomeActivity
 * from a MAIN intent or from a VIEW intent on the given URI. The first activity home starts is
 * built as ActivityLogin. When a phone is given, signIn fills and submits that screen, and if it
 * finishes, its result goes back to home. The screen left in front is walked by print for its
 * texts and drawn into a PNG.
 */
package talvimex.sip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import cn.solreren.hidecall.R;
import talvimex.sip.testing.DeviceData;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.ui.ActivityLogin;
import talvimex.sip.ui.TabHomeActivity;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * The start: Robolectric is the app's host here. Points the app at the backend stand-in
 * (-Dbackend.url, default the README's one), launches TabHomeActivity as the system would, with the
 * optional -Dlaunch.data (a tel:/sip: URI); signs in through the login screen it opens when
 * -Dlaunch.phone and -Dlaunch.password are given; prints the texts on screen and writes a PNG of the
 * window (-Dlaunch.png, default target/screen.png). Not named like a test: the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Written before any activity is built, so it is already in place when the screens below
        // are created.
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_server_url",
                System.getProperty("backend.url", "http://127.0.0.1:8086"));
        DeviceData.register();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("launch.data") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("launch.data")));
        }
        final TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class, intent).setup().get();
        Activity shown = home;
        // Takes and removes the first activity home asked to start; null means home opened
        // nothing, and home stays the screen that is captured.
        final Intent login = shadowOf((Activity) home).getNextStartedActivity();
        if (login != null) {
            ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class, login).setup();
            shown = controller.get();
            final String phone = System.getProperty("launch.phone");
            if (phone != null) {
                final ActivityLogin activity = controller.get();
                signIn(activity, phone, System.getProperty("launch.password", ""));
                // A finishing login screen means the sign-in went through. Its result code and
                // intent are fed to home as if the system returned them, and home becomes the
                // captured screen. Otherwise the login screen, with its refusal, is what gets
                // captured.
                if (activity.isFinishing()) {
                    shadowOf((Activity) home).receiveResult(login, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    shown = home;
                }
            }
        }
        print(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // 720 by 1280 pixels is the 360dp by 640dp screen of the config qualifiers at xhdpi, where
        // one dp is two pixels.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("launch.png", "target/screen.png");
        // FileOutputStream throws if the folder in the path does not exist, so the default path
        // needs a target directory under the working directory.
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[" + shown.getClass().getSimpleName() + "] written to " + png);
    }

    /** Types the account into the login screen and taps login; a refusal's dialog is printed. */
    private static void signIn(final ActivityLogin activity, String phone, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.et_number)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // The dialog shown right after the click is taken as the progress dialog, so any different
        // latest dialog afterwards is the server's answer.
        final Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing() || ShadowDialog.getLatestDialog() != progress;
            }
        });
        // If the screen is still open after the wait, the login was refused, so the message
        // dialog's texts are printed.
        if (!activity.isFinishing()) {
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE hides its whole
     * subtree, and empty texts are skipped. EditText is a TextView, so typed fields print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
