/*
 * Shows a message with a title and text, an optional progress wheel, and OK and cancel buttons
 * whose visibility is fixed when the dialog is built. The constructors only store these settings,
 * and onCreate applies them to the dialog_talvimex layout. Both buttons report to onClick, which
 * closes the dialog first and then tells the listener, if there is one, which button was pressed.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.solreren.hidecall.R;

/** The app's message dialog: a title, a message, an optional progress wheel and OK / cancel buttons. */
public class TalvimexDialog extends Dialog implements View.OnClickListener {
    /**
     * May be null; a click then only closes the dialog.
     */
    private final TalvimexDialogListener listener;
    private final String title;
    private final String msg;
    private final boolean showOk;
    private final boolean showProgress;
    private final boolean showCancel;

    public interface TalvimexDialogListener {
        void onOkClick();

        void onCancelClick();
    }

    public TalvimexDialog(Context context, TalvimexDialogListener listener, String title, String msg,
                          boolean showOk, boolean showProgress) {
        // With this shorter constructor the cancel button stays hidden.
        this(context, listener, title, msg, showOk, showProgress, false);
    }

    public TalvimexDialog(Context context, TalvimexDialogListener listener, String title, String msg,
                          boolean showOk, boolean showProgress, boolean showCancel) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.msg = msg;
        this.showOk = showOk;
        this.showProgress = showProgress;
        this.showCancel = showCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_talvimex);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_msg)).setText(msg);
        findViewById(R.id.pb_dialog).setVisibility(showProgress ? View.VISIBLE : View.GONE);
        View ok = findViewById(R.id.btn_dialog_ok);
        View cancel = findViewById(R.id.btn_dialog_cancel);
        ok.setVisibility(showOk ? View.VISIBLE : View.GONE);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so it closes even when there is no
        // listener or the listener throws.
        dismiss();
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btn_dialog_ok) {
            listener.onOkClick();
        } else {
            listener.onCancelClick();
        }
    }
}
