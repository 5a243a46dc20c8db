/*
 * Answers a ringing call by asking TelecomManager to accept it, on IntentService's worker thread.
 */
package talvimex.sip.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

/** Answers the ringing call through the telecom service. */
public class AutoAnswerIntentService extends IntentService {

    public AutoAnswerIntentService() {
        super("AutoAnswerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without permission to answer calls, this throws SecurityException. The exception is
        // swallowed, so the call simply keeps ringing.
        try {
            ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        } catch (SecurityException e) {
        }
    }
}
