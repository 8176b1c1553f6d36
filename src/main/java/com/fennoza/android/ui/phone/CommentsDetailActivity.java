/*
 * Shows CommentsFragment as the single pane. Up just finishes the activity with no save step, and
 * other menu items go to the base class.
 */
package com.fennoza.android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.ui.SinglePaneBaseActivity;
import com.fennoza.android.ui.fragments.CommentsFragment;

public class CommentsDetailActivity extends SinglePaneBaseActivity {

	public static final String COMMENTS_CONTENT = "KEY_COMMENTS_CONTENT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		return new CommentsFragment();
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
		// Returning true marks Up as handled, so the base class never receives it.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

}
