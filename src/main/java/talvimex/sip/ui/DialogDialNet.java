package talvimex.sip.ui;

import android.content.Context;

/** Asks to call the number through the network call-back. */
public class DialogDialNet extends TalvimexDialog {
    public DialogDialNet(Context context, String number, TalvimexDialogListener listener) {
        super(context, listener, "网络回拨", "通过网络回拨呼叫 " + number + " ？", true, false, true);
    }
}
