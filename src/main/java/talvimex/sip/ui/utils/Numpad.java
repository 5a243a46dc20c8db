/*
 * Builds a keypad of 4 rows by 3 keys in code and appends each pressed key's label to the
 * AddressText given through setAddressWidget. That call must come before the first press, because
 * onClick uses the field without a check.
 */
package talvimex.sip.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** The dialer's keypad (R.id.Dialer): keys 0-9, * and # type into the address. */
public class Numpad extends LinearLayout implements AddressAware, View.OnClickListener {
    /**
     * Read row by row, three keys per row. For example, row 2, column 1 is index 2*3+1 = 7, which
     * is the key '8'.
     */
    private static final String KEYS = "123456789*0#";
    private AddressText address;

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 3; c++) {
                Button key = new Button(context);
                key.setText(KEYS.substring(r * 3 + c, r * 3 + c + 1));
                key.setTextSize(22f);
                key.setOnClickListener(this);
                // A width of 0 with weight 1 gives the three keys equal shares of the row.
                row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row);
        }
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        // Appends the label text itself, so a '*' or '#' key types that symbol.
        address.append(((Button) v).getText());
    }
}
