/*
 * Returning false from onCreateActionMode cancels the action mode before it starts, so a long
 * press on text opens no copy, paste or select-all bar.
 */
package talvimex.sip.ui.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/** 拒绝文字选择菜单（复制、粘贴等）。 */
public class ActionModeCallbackInterceptor implements ActionMode.Callback {
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
