package com.fennoza.android.ui.phone;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.app.R;
import com.fennoza.android.ui.SinglePaneBaseActivity;
import com.fennoza.android.ui.fragments.ConfigFragment;

/**
 * Hosts ConfigFragment. The refresh menu item turns into a progress indicator while a sync of the
 * default account's "com.fennoza.android.data" authority is active.
 */
public class ConfigSettingsActivity extends SinglePaneBaseActivity {

	private Menu mOptionsMenu;
	/**
	 * Handle to a SyncObserver. The ProgressBar element is visible until the
	 * SyncObserver reports that the sync is complete.
	 * 
	 * <p>
	 * This allows us to delete our SyncObserver once the application is no
	 * longer in the foreground.
	 */
	private Object mSyncObserverHandle;

	/**
	 * Set up the {@link SyncStatusObserver} that will be
	 * notified when our sync status changes.
	 */
	private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
		/**
		 * Called when the sync status has changed. Updates the UI with the
		 * status of the default account.
		 */
		public void onStatusChanged(int which) {
			

			runOnUiThread(new Runnable() {
				/**
				 * Runs on the UI thread so the refresh button can be updated.
				 */
				public void run() {
				
					Account account = AccountUtils
							.getDafultAccount(ConfigSettingsActivity.this
									.getApplicationContext());
					if (account == null) {
						// No default account: set the status to "not refreshing".
						setRefreshActionButtonState(false);
						return;
					}
					// Test the ContentResolver to see if the sync adapter is
					// active. Set the status of the ProgressBar accordingly.

					boolean active = ContentResolver.isSyncActive(account,
							"com.fennoza.android.data");
					ContentResolver.isSyncPending(account,
							"com.fennoza.android.data");
					setRefreshActionButtonState(active);
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		return new ConfigFragment();
	}

	/**
	 * The menu is kept so sync callbacks can change the refresh item. Until this runs,
	 * setRefreshActionButtonState does nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
		getSupportMenuInflater().inflate(R.menu.refresh_menu_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// This only starts a sync. The indicator changes later through the status observer, not
		// here.
		case R.id.menu_refresh:
			AccountUtils.triggerRefresh(ConfigSettingsActivity.this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onPause() {
		// The handle is null before the first resume and after a pause, so removal happens at most
		// once per registration.
		if (mSyncObserverHandle != null) {
			ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
			mSyncObserverHandle = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Watch for sync state changes
		mSyncStatusObserver.onStatusChanged(0);
		// Registration follows the immediate refresh above and is undone in onPause. Status is
		// therefore tracked only while the screen is in the foreground.
		final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING
				| ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
		mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask,
				mSyncStatusObserver);
	}

	/**
	 * Passing false removes the action view so the normal refresh icon returns. Without a menu or
	 * a menu_refresh item, nothing happens.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (mOptionsMenu == null) {
			return;
		}
		// Modify the "sync" ActionBar element.
		MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
		if (refreshItem != null) {
			if (refreshing) {
				refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				refreshItem.setActionView(null);
			}
		}
	}

}
