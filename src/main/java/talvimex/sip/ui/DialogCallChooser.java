package talvimex.sip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import talvimex.sip.utils.MyConfig;

/** Asks how to call the dialer's number: a free call-back call or a system call through the access prefix. */
public class DialogCallChooser extends AlertDialog {

    public DialogCallChooser(final Context context) {
        super(context);
        setTitle("选择拨打方式");
        setButton(BUTTON_POSITIVE, "免费通话", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityDialer.getInstance().startWapWait();
            }
        });
        setButton(BUTTON_NEGATIVE, "系统通话", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemCall(context, MyConfig.get96Number(ActivityDialer.getInstance().getAddressNumber()));
            }
        });
    }

    /** Places the call through the system. */
    public static void SystemCall(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }
}
