package talvimex.sip.ui;

import android.content.Context;

/** Asks to call the number through the system dialer. */
public class DialogDialSystem extends TalvimexDialog {
    public DialogDialSystem(Context context, String number, TalvimexDialogListener listener) {
        super(context, listener, "系统拨打", "通过系统电话拨打 " + number + " ？", true, false, true);
    }
}
