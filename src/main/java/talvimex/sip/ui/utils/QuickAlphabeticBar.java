/*
 * Draws the 27 index letters evenly down the view's height and maps the height of a touch back
 * onto a letter. While the finger is down, the letter is shown in the view given to init, and if
 * the indexer has that letter the list jumps to its row. Lifting or cancelling the touch hides the
 * letter view. init must be called before any touch, and setListView before an indexed letter is
 * touched, because both are used there without checks.
 */
package talvimex.sip.ui.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

/** The contacts' alphabet bar: touching a letter shows it in the letter view and scrolls the list to it. */
public class QuickAlphabeticBar extends View {
    public static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView letterView;
    private ListView list;
    /**
     * May stay null, in which case touching only shows the letter and the list does not move.
     */
    private Map<String, Integer> alphaIndexer;

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void init(View letterView) {
        this.letterView = (TextView) letterView;
    }

    public void setListView(ListView list) {
        this.list = list;
    }

    /** The first row of each initial. */
    public void setAlphaIndexer(Map<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setDialogTextVisible(boolean visible) {
        if (letterView != null) {
            letterView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each letter gets an equal band; the text is 80% of the band high and its baseline sits
        // 85% of the way down it.
        float cell = getHeight() / (float) LETTERS.length();
        paint.setTextSize(cell * 0.8f);
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, cell * (i + 0.85f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setDialogTextVisible(false);
            return true;
        }
        // Scales y to an index and clamps it, so a drag above or below the bar picks '#' or 'Z'.
        // For example, a height of 540 and y = 110 give 110/540*27 = 5.5, which becomes index 5,
        // the letter 'E'.
        int i = Math.max(0, Math.min((int) (event.getY() / getHeight() * LETTERS.length()), LETTERS.length() - 1));
        String letter = LETTERS.substring(i, i + 1);
        letterView.setText(letter);
        setDialogTextVisible(true);
        // A letter with no entry leaves the list where it is.
        if (alphaIndexer != null && alphaIndexer.containsKey(letter)) {
            list.setSelection(alphaIndexer.get(letter));
        }
        return true;
    }
}
