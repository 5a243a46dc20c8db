/*
 * Answers a ringing call by dispatching a headset-hook press as media key events, on
 * IntentService's worker thread.
 */
package talvimex.sip.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/** Answers the ringing call with a headset-hook key press. */
public class AutoAnswerIntentService2 extends IntentService {

    public AutoAnswerIntentService2() {
        super("AutoAnswerIntentService2");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Down followed by up makes one complete press; sending only the down would leave the key
        // seemingly held.
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
    }
}
