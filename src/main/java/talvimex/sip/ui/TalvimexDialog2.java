/*
 * Builds the same dialog with the progress wheel always hidden, leaving the caller to choose only
 * whether OK and cancel show.
 */
package talvimex.sip.ui;

import android.content.Context;

/** A message dialog without a progress wheel. */
public class TalvimexDialog2 extends TalvimexDialog {
    public TalvimexDialog2(Context context, TalvimexDialogListener listener, String title, String msg,
                           boolean showOk, boolean showCancel) {
        super(context, listener, title, msg, showOk, false, showCancel);
    }
}
