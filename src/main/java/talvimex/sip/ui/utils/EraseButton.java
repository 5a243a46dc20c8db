/*
 * Edits the shared AddressText in place through its Editable: a click drops the last character and
 * a long click empties the field. setAddressWidget must be called before the first press, because
 * both handlers read the field without a null check.
 */
package talvimex.sip.ui.utils;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/** Removes the last digit of the address on a click, clears it on a long click. */
public class EraseButton extends Button implements AddressAware, View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        Editable text = address.getText();
        // Without this check, deleting from an empty field would get a start of -1.
        if (text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        address.getText().clear();
        // Returning true consumes the long press, so the plain click handler does not also delete
        // a character.
        return true;
    }
}
