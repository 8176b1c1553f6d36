/*
 * Shows one project's actions on a two-page ViewPager, current actions first and completed actions
 * second, and puts the project and area names in the action bar. onCreate reads the project URI
 * and the "areaId" extra from the fragment arguments. Project id 1 is handled as the
 * single-actions project: its name is fixed, and the area is looked up only when areaId is
 * nonzero, otherwise "All areas" is shown. Any other project id starts the project query, whose
 * result sets the name and area id and then restarts the area query. Each loader completion ends
 * in refresUiWithClassAttributes, which writes the current name fields to the action bar.
 */
package com.fennoza.android.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.ui.custom.viewpager.CirclePageIndicator;
import com.fennoza.android.ui.custom.viewpager.PageIndicator;
import com.fennoza.android.utils.IntentUtil;

public class ProjectDetailViewPagerFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Starts as the "areaId" extra and is replaced by the project's area once the project query
	 * returns; 0 means no area and skips the area lookup.
	 */
	public int mAreaId;
	/**
	 * Container id parsed from the URI; 1 marks the single-actions project, for which no project
	 * query runs.
	 */
	private int mProjectId;

	MyFragmentPagerAdapter mAdapter;
	ViewPager mViewPager;
	PageIndicator mIndicator;

	private Uri mProjectUri;
	private String mAreaName;
	private String mProjectName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = IntentUtil.fragmentArgumentsToIntent(getArguments());
		mProjectUri = intent.getData();
		if (mProjectUri != null) {
			mProjectId = FennozaContract.Projects.getContainerId(mProjectUri);
			mAreaId = intent.getIntExtra("areaId", 0);
			// Loader results arrive later through onLoadFinished, so the title is filled
			// asynchronously here but synchronously in the "All areas" branch.
			if (mProjectId != 1) {
				// If is not the default project get the project name from it and its area
				getLoaderManager().initLoader(ProjectQuery._TOKEN, null, this);
			} else {
				// If is the defaultProject (single actions project) we ask if the mAreaId is not 0
				// if is zero we have "All areas" and no other data consult
				mProjectName = "Single Actions";
				if (mAreaId != 0) {
					// Look up the area name
					getLoaderManager().initLoader(AreasQuery._TOKEN, null, this);
				} else {
					// Is not a project and we do not need to search the area
					mAreaName = "All areas";
					// Fill ActionBar with information
					refresUiWithClassAttributes();
				}
			}
			// Icon and options menu are set only when a URI was supplied, so without one the add
			// item never appears.
			getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ico_tb_review_s);
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mProjectUri == null) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.do_menu_items, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_add:
				callNewAction();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Extras are added only for nonzero ids, so area 0 with project 1 sends just containerID 1.
	 */
	private void callNewAction() {
		Intent intent = new Intent(Intent.ACTION_INSERT, FennozaContract.Actions.CONTENT_URI);
		if(mAreaId != 0){
			intent.putExtra("areaId", mAreaId);
		}
		if(mProjectId != 0){
			intent.putExtra("containerID", mProjectId);	
		}
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.project_detail_pager, null);

		// The child fragment manager makes the page fragments belong to this fragment, not to the
		// activity.
		mAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		return rootView;
	}

	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		/**
		 * POSITION_NONE makes the pager drop and rebuild every page whenever the adapter's data
		 * set is reported changed.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Both pages read mAreaId and mProjectId when they are built, so ids updated later by the
		 * loaders reach only pages built after that; positions beyond 1 would return null, but
		 * getCount limits them to 0 and 1.
		 */
		@Override
		public Fragment getItem(int position) {
			ActionsListFragment f = null;
			switch (position) {
				case 0:
					f = ActionsListFragment.newInstance(FennozaContract.Actions.buildCurrentActionsUri(), getString(R.string.project_detail_current_actions), mAreaId, mProjectId, null);
					break;
				case 1:
					f = ActionsListFragment.newInstance(FennozaContract.Actions.buildCompletedActionsUri(), getString(R.string.project_detail_completed_actions), mAreaId, mProjectId, null);
					break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	/**
	 * Returns null when the id is unknown or its guard fails, such as the area query with area 0.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// Handle project and area queries here
		CursorLoader loader = null;
		if (id == AreasQuery._TOKEN) {
			if (mAreaId != 0) {
				// Get area name
				loader = new CursorLoader(getActivity(), FennozaContract.Areas.buildUri(String.valueOf(mAreaId)), AreasQuery.PROJECTION, null, null, "area_position ASC");
			}
			return loader;
		} else if (id == ProjectQuery._TOKEN) {
			if (mProjectId != 1) {
				// Get project name and area
				loader = new CursorLoader(getActivity(), FennozaContract.Projects.buildUri(String.valueOf(mProjectId)), ProjectQuery.PROJECTION, null, null, "project_position ASC");
			}
			return loader;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results that arrive after the fragment has left its activity are ignored.
		if (getActivity() != null) {
			if (loader.getId() == ProjectQuery._TOKEN) {

				onDefaultProjectQueryComplete(data);
			} else if (loader.getId() == AreasQuery._TOKEN) {
				onDefaultAreaQueryComplete(data);
			} else {
				data.close();
			}
		}
	}

	private void onDefaultAreaQueryComplete(Cursor c) {
		if (getActivity() != null) {
			if (c.moveToFirst()) {
				mAreaId = c.getInt(AreasQuery._ID);
				mAreaName = c.getString(AreasQuery.AREA_NAME);

				// Fill ActionBar with information
				refresUiWithClassAttributes();
			}
		}
	}

	/**
	 * After the project row is read, the area loader is restarted rather than initialised so it
	 * queries the newly read mAreaId; the title is refreshed at once and again when the area name
	 * arrives.
	 */
	private void onDefaultProjectQueryComplete(Cursor c) {
		if (getActivity() != null) {
			if (c.moveToFirst()) {
				mProjectId = c.getInt(ProjectQuery._ID);
				mProjectName = c.getString(ProjectQuery.PROJECT_NAME);
				mAreaId = c.getInt(ProjectQuery.AREA_ID);
				// get area info from project
				getLoaderManager().restartLoader(AreasQuery._TOKEN, null, this);
				// Fill ActionBar with information
				refresUiWithClassAttributes();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Column index constants follow the PROJECTION order, so both must change together.
	 */
	private interface AreasQuery {

		int _TOKEN = 101010;

		String[] PROJECTION = {
				"_id",
				"area_name"
		};

		int _ID = 0;
		int AREA_NAME = 1;
	}

	/**
	 * _ID, PROJECT_NAME and AREA_ID index into PROJECTION in the same order.
	 */
	private interface ProjectQuery {

		int _TOKEN = 4161;

		String[] PROJECTION = {
				"_id",
				"project_name",
				"area_id"
		};

		int _ID = 0;
		int PROJECT_NAME = 1;
		int AREA_ID = 2;
	}

	private void refresUiWithClassAttributes() {
		final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		String title = mProjectName;
		// For example, area "Home" gives the subtitle "[Home]"; no area name gives none.
		String subtitle = mAreaName == null ? null : "[" + mAreaName + "]";

		actionBar.setTitle(title);
		actionBar.setSubtitle(subtitle);
	}
}
