package com.fennoza.android.ui.phone;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.ui.SinglePaneBaseActivity;
import com.fennoza.android.ui.fragments.ActionsListFragment;
import com.fennoza.android.ui.fragments.ProjectDetailViewPagerFragment;

/**
 * Hosts the project pager. As ActionsListFragment.Callbacks it opens a selected action. Its
 * refresh item mirrors the sync state of the default account.
 */
public class ProjectDetailActivity extends SinglePaneBaseActivity implements
		ActionsListFragment.Callbacks {

	public static final String KEY_AREA_ID = "areaId";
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

					// The activity itself is passed as context here, where the config screen
					// passes the application context.
					Account account = AccountUtils
							.getDafultAccount(ProjectDetailActivity.this);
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
		return new ProjectDetailViewPagerFragment();
	}

	@Override
	public boolean onActionSelected(int actionId) {
		Log.d("DOSECTION", "Se llama a mostrar la accion " + actionId);
		// The action id becomes the path of an ACTION_VIEW content URI. Whatever activity resolves
		// that URI shows the action. This method always reports true.
		startActivity(new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri(String
				.valueOf(actionId))));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
		// default_menu_items needs a menu_refresh item. Without it, findItem returns null and the
		// sync indicator never appears.
		getSupportMenuInflater().inflate(R.menu.default_menu_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// This only starts a sync. The indicator changes later through the status observer.
		case R.id.menu_refresh:
			AccountUtils.triggerRefresh(ProjectDetailActivity.this);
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
		// tracked only while the screen is in the foreground.
		final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING
				| ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
		mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask,
				mSyncStatusObserver);
	}

	/**
	 * Passing false removes the action view. Without a menu or a menu_refresh item, nothing
	 * happens.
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
