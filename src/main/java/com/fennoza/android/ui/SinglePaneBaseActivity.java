package com.fennoza.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the phone activities that show one fragment. The pane from onCreatePane is created once
 * and gets the intent as its arguments: the data under "_uri" and the extras beside it, as
 * IntentUtil.fragmentArgumentsToIntent reads them back.
 */
public abstract class SinglePaneBaseActivity extends SherlockFragmentActivity {

	private static final String TAG_SINGLE_PANE = "single_pane";

	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			mFragment = onCreatePane();
			mFragment.setArguments(intentToFragmentArguments(getIntent()));
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, mFragment, TAG_SINGLE_PANE).commit();
		} else {
			mFragment = getSupportFragmentManager().findFragmentByTag(TAG_SINGLE_PANE);
		}
	}

	/**
	 * The fragment this activity shows.
	 */
	protected abstract Fragment onCreatePane();

	public Fragment getFragment() {
		return mFragment;
	}

	private static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		Uri data = intent.getData();
		if (data != null) {
			arguments.putParcelable("_uri", data);
		}
		if (intent.getExtras() != null) {
			arguments.putAll(intent.getExtras());
		}
		return arguments;
	}
}
