/*
 * Hosts the app's main screens behind a sliding side menu, with an action-bar drop-down that
 * filters content by area. Area rows are loaded through a CursorLoader into the drop-down adapter,
 * and a content observer forces a reload whenever area data changes. The selected area id is kept
 * in filterableAreaId, saved to shared preferences in onPause, read back in onCreate, and passed
 * to content fragments that implement FilterableByArea and to new action and project screens.
 * Between onResume and onPause a receiver listens for sync-status broadcasts and redraws the menu
 * footer from the state stored by FennozaSyncStatusInfo.
 */
package com.fennoza.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.syncadapter.FennozaSyncStatusInfo;
import com.fennoza.android.ui.fragments.ActionsListFragment;
import com.fennoza.android.ui.fragments.DoSectionViewPagerFragment;
import com.fennoza.android.ui.fragments.FilterableByArea;
import com.fennoza.android.ui.fragments.ProjectsListFragment;
import com.fennoza.android.ui.fragments.FennozaMenuFragment;
import com.fennoza.android.ui.fragments.dialog.IdNamePairValue;
import com.fennoza.android.utils.IntentUtil;

import java.util.ArrayList;

/**
 * Clase base para todas las activities principales que estan
 * asociadas con el menu lateral de fennoza.
 * 
 * @see DoSectionViewPagerFragment For start the fragment to show
 *
 */
public class MenuBaseActivity extends SlidingFragmentActivity implements
	LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener, ActionsListFragment.Callbacks, ProjectsListFragment.Callbacks {

	protected ListFragment mFrag;
    private Fragment mContent;
    
    /**
     * Shared-preferences key under which the selected area id is stored across sessions.
     */
    protected static final String DEFAULT_WORK_AREA = "chosen_area";
    
    /**
     * Zero is the id of the "All Areas" entry that onLoadFinished always puts first in the
     * drop-down.
     */
    public int filterableAreaId = 0;
    
    public ArrayAdapter<IdNamePairValue> arrayAdapter;
    
    private Menu mOptionsMenu;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unauthenticated user is sent to the login flow; a launch from the home screen asks
        // for a sync instead.
        if(!AccountUtils.isAuthenticated(this)){
        	AccountUtils.startAuthenticationFlow(this, getIntent());
        } else if(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)){// Si es la activity principal
        	AccountUtils.triggerRefresh(this);
        }
              
        setBehindContentView(R.layout.menu_frame);
        customizeSlidingMenu();
        

        // After a configuration change the content fragment saved in onSaveInstanceState is
        // restored, so the user stays on the same section.
        if (savedInstanceState != null){
        	mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        
        if (mContent == null){
        	switchContent(new DoSectionViewPagerFragment(), true);
        }
        
        // set the Above View
        setContentView(R.layout.content_frame);
        getSupportFragmentManager()
        	.beginTransaction()
        	.replace(R.id.content_frame, mContent )
        	.commit();
        
        
     // set the Behind View
        getSupportFragmentManager()
        	.beginTransaction()
        	.replace(R.id.menu_frame,new FennozaMenuFragment())
        	.commit();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // getInt throws ClassCastException if the key holds a non-int value; the bad entry is then
        // removed and the filter falls back to All Areas.
        try{
        	filterableAreaId = sp.getInt(DEFAULT_WORK_AREA, 0);
        }catch(Exception e){
        	sp.edit().remove(DEFAULT_WORK_AREA).commit();
        	filterableAreaId = 0;
        }
        
        configureActionBar();
        
        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getSupportLoaderManager().initLoader(AreasQuery._TOKEN, null, this);

        
        //registro el observador para ver actualizaciones en area
        this.getContentResolver().registerContentObserver(FennozaContract.Areas.CONTENT_URI, true, mObserver);
    }
    
    

	/**
	 * Customizacion del menu lateral
	 */
	private void customizeSlidingMenu() {
		SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	}

	private void configureActionBar(){
    	
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setDisplayHomeAsUpEnabled(true);

    	
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		arrayAdapter = new ArrayAdapter<IdNamePairValue>(this, R.layout.simple_list_item, new ArrayList<IdNamePairValue>());             
		actionBar.setListNavigationCallbacks(arrayAdapter, this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }
    
    /**
     * Replaces the content only when the new fragment is of a different class than the current
     * one; either way the sliding menu is closed.
     */
    public void switchContent(Fragment fragment, boolean showNavigateOptions) {
    	if(mContent == null || !fragment.getClass().equals(mContent.getClass())){
	    	mContent = fragment;
	    	// Filterable fragments get the current area id as an argument, so they start already
	    	// filtered.
	    	if(mContent instanceof FilterableByArea){
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("filterByAreaId", getFilterableAreaId());
	    		mContent.setArguments(bundle);
	    	}
	    	getSupportFragmentManager()
	    		.beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();
    	}    	
    	
    	//switching content
    	getSlidingMenu().showContent();
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Kept so setRefreshActionButtonState can find the refresh item later; it stays null until
    	// the menu is created.
    	this.mOptionsMenu = menu;
    	
    	//menu items for all the secctions
    	getSupportMenuInflater().inflate(R.menu.default_menu_items, menu);
    	getSupportMenuInflater().inflate(R.menu.help_menu_items, menu);
    	//menu items for sections that are filtering by a context
    	getSupportMenuInflater().inflate(R.menu.do_menu_items, menu);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		case R.id.menu_refresh:
			AccountUtils.triggerRefresh(this);
			return true;
		case R.id.menu_add:
			callNewAction();
			return true;
		case R.id.menu_help:
			IntentUtil.goToFennozaTour(this);
			return true;
		case R.id.menu_community:
			IntentUtil.goToFennozaCommunity(this);
			return true;

		}

		return super.onOptionsItemSelected(item);
	}
    
    
    private void callNewAction() {
		Intent intentNewAction = new Intent(Intent.ACTION_INSERT, FennozaContract.Actions.CONTENT_URI);
		// The new action is tied to the area currently selected, or 0 for All Areas.
		intentNewAction.putExtra("areaId", getFilterableAreaId() ); 
		startActivity(intentNewAction);					
	}
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Columns follow AreasQuery.PROJECTION, so the cursor column indexes in AreasQuery match;
		// rows come ordered by their position.
		return new CursorLoader(this, FennozaContract.Areas.CONTENT_URI,
				AreasQuery.PROJECTION, null, null,
				"area_position ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == AreasQuery._TOKEN) {
			// The adapter is rebuilt from scratch on each load, with "All Areas" (id 0) always at
			// position 0 ahead of the loaded areas.
			arrayAdapter.clear();
			arrayAdapter.add(new IdNamePairValue(0, "All Areas"));
			for (IdNamePairValue areaInfo : getArrayFromCursor(cursor)) {
				arrayAdapter.add(areaInfo);
			}
			arrayAdapter.notifyDataSetChanged();
			// Shows the area in use (the one read back in onCreate) as the selected entry.
			int position = arrayAdapter.getPosition(new IdNamePairValue(filterableAreaId, null));
			// getPosition returns -1 when no entry matches the saved id, for example when that
			// area was deleted; Math.max turns -1 into 0, so All Areas is selected.
			getSupportActionBar().setSelectedNavigationItem(Math.max(position, 0));
			return; 
		}
		cursor.close();
		
	}
	
	public ArrayList<IdNamePairValue> getArrayFromCursor(Cursor	 areas){
		ArrayList<IdNamePairValue> areaList = new ArrayList<IdNamePairValue>();
		// For an empty cursor moveToFirst leaves it after the last row, the loop never runs and an
		// empty list is returned.
		areas.moveToFirst();  
	      // Position the cursor at the first position, then, moving through all positions of the cursor
	      // Store the area id and name into the IdNamePairValue object 
	      // and then add the object to the ArrayList
	      while(areas.isAfterLast() == false)
	      {
	       // Column indexes come from AreasQuery: 0 is the id and 1 the area name.
	       int areaID = areas.getInt(AreasQuery._ID);
	       areaList.add(new IdNamePairValue(areaID,areas.getString(AreasQuery.AREA_NAME)));
	       areas.moveToNext();  
	      }
	      return areaList;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter and restarts the loader, so the drop-down is filled again by the next
		// onLoadFinished.
		arrayAdapter.clear();
		// When the loader is being reset, clear the adapter and
        // start the loader again to refresh the view
        getSupportLoaderManager().restartLoader(AreasQuery._TOKEN, null, this);
	}
	
	public int getFilterableAreaId() {
		return filterableAreaId;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		 // The adapter position maps directly to the entry added in onLoadFinished; position 0
		 // yields id 0, meaning no area filter.
		 filterableAreaId = arrayAdapter.getItem(itemPosition).getId();
		 // Only content that implements FilterableByArea is refiltered at once; other fragments
		 // read the id when they are created.
		 if (mContent instanceof FilterableByArea) {  
			((FilterableByArea) mContent).setFilterArea(filterableAreaId);
		 }
		 
		return true;
	}

	@Override
	public boolean onActionSelected(int actionId) {
		Log.d("DOSECTION","Se llama a mostrar la accion "+ actionId);
		
		startActivity(new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri(String.valueOf(actionId))));
		
		return true;
	}

	@Override
	public boolean onProjectSelected(int projectId) {
		Intent projectIntent = new Intent(Intent.ACTION_VIEW, FennozaContract.Projects.buildUri(String.valueOf(projectId)));
		projectIntent.putExtra("areaId", filterableAreaId);
		startActivity(projectIntent);	
		
		return false;
	}
	
	@Override
    protected void onPause() {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// commit writes synchronously, so the area id is on disk before the activity may be
    	// killed.
    	sp.edit().putInt(DEFAULT_WORK_AREA, getFilterableAreaId()).commit();
    	// Balances the registration done in onResume.
    	unregisterReceiver(syncFinishedReceiver);
    	super.onPause();
    	
    }
    
    @Override
    protected void onDestroy() {
    	// Paired with the registration in onCreate.
    	getContentResolver().unregisterContentObserver(mObserver);
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
		super.onResume();

		if (!AccountUtils.isAuthenticated(this)) {
			finish();
		}
		
		// The receiver is live only while the activity is in the foreground.
		registerReceiver(syncFinishedReceiver, new IntentFilter(FennozaSyncStatusInfo.FENNOZA_SYNC_STATUS));
		
		// Broadcasts sent while paused are missed, so the footer is redrawn from the stored state
		// on every resume.
		int syncState = FennozaSyncStatusInfo.getSyncState(this);
		String lastSyncMessage = FennozaSyncStatusInfo.getLastSyncMessage(this);
		updateSyncInfoFooterMenu(syncState, lastSyncMessage);
	}
	
	/**
	 * Swaps the refresh item's view for a progress indicator while refreshing and restores the
	 * plain icon otherwise; does nothing before the options menu exists.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
        if (mOptionsMenu != null) {
            final MenuItem refreshItem = mOptionsMenu
                    .findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }
	
	 /**
     * Query parameters for the helper
     */
    public interface AreasQuery {
        /**
         * Loader id used to create, find and restart the areas loader and to recognise it in
         * onLoadFinished.
         */
        int _TOKEN = 88438383;

        String[] PROJECTION = {
        		"_id",
        		"area_name"
        };

        /**
         * Indexes into PROJECTION, used as cursor column indexes.
         */
        int _ID = 0;
        int AREA_NAME = 1;

    }
    
    /**
     * The Handler is created on the thread that builds the activity, so onChange is delivered
     * there. Registration passes true for descendants, so a change to any single area URI also
     * triggers it.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	//refresh again list navigation callbacks when change or syncing data
        	Loader<Cursor> loader = getSupportLoaderManager().getLoader(AreasQuery._TOKEN);
        	// getLoader returns null if the loader has not been created yet; forceLoad then runs
        	// the query again and leads to onLoadFinished.
        	if(loader != null) {
        		loader.forceLoad();
        	}
        }
    };


    /**
     * Broadcast receiver to get messages from the Synchronizer.
     */
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	//notify the user errors when happen
        	int syncState = FennozaSyncStatusInfo.getSyncState(context);
        	// The sync state and message are read from shared preferences, not from the intent,
        	// because the sync adapter writes them before broadcasting.
        	String lastSyncErrorMessage = FennozaSyncStatusInfo.getLastSyncMessage(context);
        	updateSyncInfoFooterMenu(syncState, lastSyncErrorMessage);
        	
        	notifyErrorsToUser(syncState, context, intent);
        }



		/**
		 * Notify to the user the secuela de la sincronizacion
		 * @param syncState
		 * @param context
		 * @param intent
		 */
		private void notifyErrorsToUser(int syncState, Context context, Intent intent) {
			// Only the soft- and hard-error notifications put a message extra, so a start, success
			// or pending-changes broadcast shows no toast.
			if(intent.hasExtra(FennozaSyncStatusInfo.FENNOZA_SYNC_MESSAGE)){
				String messageToUser = intent.getStringExtra(FennozaSyncStatusInfo.FENNOZA_SYNC_MESSAGE);
				if(messageToUser!=null){
					Toast.makeText(context,	messageToUser,	Toast.LENGTH_LONG).show();
				}
			}
		}
       
    };
    
    private void updateSyncInfoFooterMenu(int syncState,
			String lastSyncErrorMessage) {
    	// These views belong to the menu layout and may not be inflated yet, so the footer is
    	// updated only when all three are found.
    	TextView mfooterMenuText = (TextView) findViewById(R.id.footerText);
		ImageView mfooterMenuImage = (ImageView) findViewById(R.id.footerImage);
		ProgressBar mfooterMenuRefresh = (ProgressBar) findViewById(R.id.footerRefresh);
		
		if(mfooterMenuText != null  && mfooterMenuImage != null && mfooterMenuRefresh != null ){
	        switch (syncState) {
				// While syncing, the status icon is replaced by the spinning progress bar.
				case FennozaSyncStatusInfo.SYNC_ACTIVE: 
					mfooterMenuImage.setVisibility(View.GONE);
					mfooterMenuRefresh.setVisibility(View.VISIBLE);
					mfooterMenuText.setText(getString(R.string.synchronizing));
					break;
				default:
					mfooterMenuImage.setVisibility(View.VISIBLE);
					mfooterMenuRefresh.setVisibility(View.GONE);
					switch (syncState) {
						// Hard errors and pending changes show fixed texts.
						case FennozaSyncStatusInfo.SYNC_FINISHED_WITH_HARD_ERROR:
							mfooterMenuText.setText(getString(R.string.sync_hard_error));
							break;
						case FennozaSyncStatusInfo.PENDING_SYNC_CHANGES:
							mfooterMenuText.setText(getString(R.string.pendyng_sync_changes));
							break;
						default:
							// Covers a clean finish (1) and a soft error (2): the text is the last
							// stored success message, or the no-sync-yet text if no sync has
							// finished cleanly yet.
							mfooterMenuText.setText(lastSyncErrorMessage);
							break;
					}
					break;
				}
		}
	}

}
