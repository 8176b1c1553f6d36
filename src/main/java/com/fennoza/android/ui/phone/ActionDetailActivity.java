/*
 * Shows ActionDetailFragment as the only pane, and every way out of the screen saves first. The
 * custom Done view in the action bar, the Up item and the Back key each call saveAction on the
 * pane when it is an ActionDetailFragment, then close the activity.
 */
package com.fennoza.android.ui.phone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.app.R;
import com.fennoza.android.ui.SinglePaneBaseActivity;
import com.fennoza.android.ui.fragments.ActionDetailFragment;

public class ActionDetailActivity extends SinglePaneBaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar's themed context gives the Done view the action bar's styling. The view
		// has no parent until setCustomView attaches it below.
		LayoutInflater inflater = (LayoutInflater) getSupportActionBar()
				.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
				R.layout.actionbar_custom_view_done, null);
		customActionBarView.findViewById(R.id.actionbar_done)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final Fragment pane = getFragment();
						// The instanceof test skips saving when the pane is null or of another
						// type, so the activity still closes.
						if (pane instanceof ActionDetailFragment) {
							((ActionDetailFragment) pane).saveAction();
						}
						finish();
					}
				});

		// flat-up style
		final ActionBar actionBar = getSupportActionBar();
		// Only the bits in the mask change: the custom view is turned on and the home icon and
		// title are turned off, so the Done view stands alone in the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customActionBarView);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			final Fragment pane = getFragment();
			if (pane instanceof ActionDetailFragment) {
				((ActionDetailFragment) pane).saveAction();
			}
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {

		final Fragment pane = getFragment();
		if (pane instanceof ActionDetailFragment) {
			((ActionDetailFragment) pane).saveAction();
		}
		super.onBackPressed();
	}

	@Override
	protected Fragment onCreatePane() {
		return new ActionDetailFragment();
	}

}
