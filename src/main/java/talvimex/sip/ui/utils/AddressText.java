package talvimex.sip.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The dialer's number field; tells its listener of every change. */
public class AddressText extends EditText {
    private InputNumberChangedListener listener;

    public interface InputNumberChangedListener {
        void onInputNumberChanged(String number);
    }

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInputNumberChangedListener(InputNumberChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The super constructor sets the text before the listener can be set.
        if (listener != null) {
            listener.onInputNumberChanged(text.toString());
        }
    }
}
