/*
 * Subclasses call setContentView, then viewInit to find the shared title-bar views, then the title
 * and menu setters. Each setter checks for a missing view, so layouts without the bar need no
 * special handling. dispatchTouchEvent sees every touch before the child views do. Unless
 * disabled, it turns a rightward swipe that starts at the left edge into finish().
 */
package talvimex.sip.ui;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.solreren.hidecall.R;

/**
 * Base of the app's screens: the common title bar (absent on the dialer tab, where each member does
 * nothing), the full-screen switch and the swipe-right-to-go-back gesture.
 */
public class MyBaseActivity extends FragmentActivity {
    protected View layoutMenu;
    private View ivBack;
    private TextView tvTitle;
    private boolean swipeBackEnable = true;
    private float downX = -1;

    /**
     * Must run after setContentView, since it looks the views up in the current layout; overrides
     * call super first.
     */
    protected void viewInit() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        layoutMenu = findViewById(R.id.layout_menu);
    }

    public void showBackButton() {
        if (ivBack == null) {
            return;
        }
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void hideBackButton() {
        if (ivBack != null) {
            ivBack.setVisibility(View.GONE);
        }
    }

    public void setMyTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * A null iconRes clears the left drawable, and the call also makes the menu layout visible.
     */
    public void setMyCustomerMenu(Integer iconRes, String text) {
        if (layoutMenu == null) {
            return;
        }
        TextView tvMenu = layoutMenu.findViewById(R.id.tv_menu);
        tvMenu.setText(text);
        tvMenu.setCompoundDrawablesWithIntrinsicBounds(iconRes == null ? 0 : iconRes, 0, 0, 0);
        layoutMenu.setVisibility(View.VISIBLE);
    }

    public void fullWindow(boolean full) {
        if (full) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable) {
            // The edge zone is a tenth of the screen width, e.g. 108 px on a 1080 px screen.
            int edge = getResources().getDisplayMetrics().widthPixels / 10;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A press outside the edge zone sets downX to -1, which disarms the gesture until
                // the next edge press.
                downX = ev.getX() <= edge ? ev.getX() : -1;
            } else if (ev.getAction() == MotionEvent.ACTION_UP && downX >= 0 && ev.getX() - downX > edge * 3) {
                // Reached when the release lies more than three edge widths right of an armed
                // press. With edge 108, a press at 50 and a release at 400 move 350 > 324. downX
                // is reset so no later release reuses the press.
                downX = -1;
                finish();
                // Returning true consumes the release, so views under the finger never get their
                // up event.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
