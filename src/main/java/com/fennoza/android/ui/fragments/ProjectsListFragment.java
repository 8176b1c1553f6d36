/*
 * Lists projects with per-project counters and, above the list, a single-actions row with its own
 * counters, optionally limited to one area. The area filter comes from the "filterByAreaId"
 * argument or from setFilterArea. It drives two loaders: the projects list, restricted by area_id
 * when the filter is nonzero, and one of two single-actions counter queries, chosen by whether the
 * filter is zero and held in singleActionQuery. A content observer registered on attach
 * force-reloads both loaders when projects or actions change. Taps on list rows or on the
 * single-actions row go to the host activity's Callbacks, and the chosen id is stored only when
 * the callback returns true.
 */
package com.fennoza.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.IntentUtil;
import com.fennoza.android.utils.SelectionBuilder;

public class ProjectsListFragment extends SherlockListFragment implements FilterableByArea, LoaderManager.LoaderCallbacks<Cursor> {

	public ListView mList;
	private View mListContainer;
	private View mProgressContainer;

	/**
	 * onCreateView sets this to true, which lets the first setListShown(false) actually switch to
	 * the progress view.
	 */
	private boolean mListShown;
	private TextView mProjectsCounter;
	private CursorAdapter mAdapter;
	private LinearLayout mSingleContainer;
	/**
	 * Counter updates for the single-actions row are posted through this handler instead of being
	 * applied inside the loader callback.
	 */
	protected Handler singleContainerHandler = new Handler();

	/**
	 * 0 means no area filter.
	 */
	private int filterAreaId;

	/**
	 * 1 is the single-actions row; 0 means nothing is selected and is not saved.
	 */
	private int mSelectedProjectId;

	private TextView mTextViewProjectTitle;
	private TextView mTextViewActionsCounter;
	private TextView mTextViewFocusCounter;
	private TextView mTextViewOverDueCounter;
	private TextView mTextViewTodayCounter;
	private static final String STATE_SELECTED_ID = "selectedId";

	// The fragment's current callback object, which is notified of list item
	// clicks.
	private Callbacks mCallbacks = sDummyCallbacks;
	
	/**
	 * Loader id of the single-actions counter query in use, either ProjectsQuery._SIMPLE_TOKEN (no
	 * filter) or SingleActionsQuery._TOKEN (area filter).
	 */
	private int singleActionQuery;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public boolean onProjectSelected(int projectId);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		// Returning true means a selection made while detached is still recorded in
		// mSelectedProjectId.
		@Override
		public boolean onProjectSelected(int projectId) {
			return true;
		}
	};

	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() != null) {
				// Select between a project list depending on areaId single
				// project id or not
				Loader<Cursor> projectsLoader = getLoaderManager().getLoader(ProjectsQuery._TOKEN);
				// getLoader returns null for an id that was never started, hence the null checks
				// before forceLoad.
				Loader<Cursor> singleActionsLoader = getLoaderManager().getLoader(singleActionQuery);
				if (projectsLoader != null) {
					projectsLoader.forceLoad();
				}
				if (singleActionsLoader != null) {
					singleActionsLoader.forceLoad();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ico_tb_review_s);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restore the previously serialized activated item position.
		if (savedInstanceState != null) {
			// The saved id is restored before the loaders start.
			mSelectedProjectId = savedInstanceState.getInt(STATE_SELECTED_ID);
		}
		reloadFromArguments(getArguments());
	}

	/**
	 * Replaces the adapter with an empty one, hides the list behind the progress view and starts
	 * both loaders. initLoader reuses a loader already present under the same id, whereas
	 * setFilterArea restarts them.
	 */
	public void reloadFromArguments(Bundle arguments) {
		setEmptyText("No projects");
		// Area context cleaning
		setListAdapter(null);
		// Read the area filter from the arguments
		Intent intent = IntentUtil.fragmentArgumentsToIntent(arguments);
		// Bundle.getInt returns 0 for a missing key, which means no area filter.
		filterAreaId = intent.getExtras().getInt("filterByAreaId");
		// Column names and view ids pair up by position: actions_count fills
		// textViewActionsCounter, project_name fills textViewProjectTitle, and so on.
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_project_item, null, new String[] { "actions_count", "project_name", "focus_count", "duedate_count", "today_count" }, new int[] { R.id.textViewActionsCounter, R.id.textViewProjectTitle, R.id.textViewFocusCounter, R.id.textViewOverDueCounter, R.id.textViewTodayCounter }, 0);
		setListAdapter(mAdapter);
		setListShown(false);
		// Select between a project list depending on areaId no filter is single
		// project id or filter applied
		getLoaderManager().initLoader(ProjectsQuery._TOKEN, null, this);
		if (filterAreaId == 0) {
			singleActionQuery = ProjectsQuery._SIMPLE_TOKEN;
		} else {
			singleActionQuery = SingleActionsQuery._TOKEN;
		}
		getLoaderManager().initLoader(singleActionQuery, null, this);
	}

	public void setSelectedContainerId(int id) {
		mSelectedProjectId = id;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.review_project_list_fragment_layout, container, false);
		mSingleContainer = (LinearLayout) root.findViewById(R.id.singleContainerViewId);
		// The single-actions row always reports project id 1.
		mSingleContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks.onProjectSelected(1)) {
					mSelectedProjectId = 1;
				}
			}
		});
		mTextViewProjectTitle = (TextView) mSingleContainer.findViewById(R.id.textViewProjectTitle);
		mTextViewProjectTitle.setText("single actions");
		mTextViewActionsCounter = (TextView) mSingleContainer.findViewById(R.id.textViewActionsCounter);
		mTextViewFocusCounter = (TextView) mSingleContainer.findViewById(R.id.textViewFocusCounter);
		mTextViewOverDueCounter = (TextView) mSingleContainer.findViewById(R.id.textViewOverDueCounter);
		mTextViewTodayCounter = (TextView) mSingleContainer.findViewById(R.id.textViewTodayCounter);

		final int INTERNAL_EMPTY_ID = 0x00ff0001;
		root.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);
		mList = (ListView) root.findViewById(android.R.id.list);
		mListContainer = root.findViewById(R.id.listContainer);
		mProgressContainer = root.findViewById(R.id.progressContainer);

		mProjectsCounter = (TextView) root.findViewById(R.id.textViewProjectsCounter);

		// Matches the views' visible start state so setListShown sees a real change.
		mListShown = true;

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Throws ClassCastException when the host activity does not implement Callbacks. Both
	 * observers are registered with notifyForDescendants true, so changes on child URIs also
	 * trigger a reload.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("Activity must implement review fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;

		activity.getContentResolver().registerContentObserver(FennozaContract.Projects.CONTENT_URI, true, mObserver);
		activity.getContentResolver().registerContentObserver(FennozaContract.Actions.CONTENT_URI, true, mObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes the observer registered in onAttach and falls back to the dummy callbacks.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An id of 0 is not written; on restore the field keeps its default 0 anyway.
		if (mSelectedProjectId != 0) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_SELECTED_ID, mSelectedProjectId);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to this row, and column 0 holds _id.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		int projectId = cursor.getInt(ProjectsQuery._ID);
		if (mCallbacks.onProjectSelected(projectId)) {
			mSelectedProjectId = projectId;
		}
	}

	/**
	 * Unknown ids give a null loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		CursorLoader cl = null;
		// Select between a project list depending on areaId single project id
		// or not
		if (id == ProjectsQuery._TOKEN) {
			cl = createProjectsQueryCursorLoader();
		} else {
			if (id == SingleActionsQuery._TOKEN) {
				cl = createSingleProjectsQueryCursorLoader();
			} else if (id == ProjectsQuery._SIMPLE_TOKEN) {
				cl = createSingleProjectsWithOutAreaQueryCursorLoader();
			}
		}
		return cl;
	}

	private CursorLoader createSingleProjectsWithOutAreaQueryCursorLoader() {
		return new CursorLoader(getActivity(), FennozaContract.Projects.buildSingleContainersProjectsUri(), ProjectsQuery.PROJECTION, null, null, null);
	}

	private CursorLoader createSingleProjectsQueryCursorLoader() {
		return new CursorLoader(getActivity(), FennozaContract.Areas.buildSingleContainerUri(String.valueOf(filterAreaId)), SingleActionsQuery.PROJECTION, null, null, null);
	}

	/**
	 * A filter of 5 adds "area_id=?" with argument "5"; a filter of 0 adds no area condition.
	 */
	private CursorLoader createProjectsQueryCursorLoader() {
		SelectionBuilder builder = new SelectionBuilder();
		if (filterAreaId != 0) {
			builder.where("area_id=?", String.valueOf(filterAreaId));
		}
		return new CursorLoader(getActivity(), FennozaContract.Projects.buildContainersProjectsUri(), ProjectsQuery.PROJECTION, builder.getSelection(), builder.getSelectionArgs(), "project_position ASC");
	}

	/**
	 * The list is shown after whichever loader finishes first, and the fade is used only while the
	 * fragment is resumed.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getActivity() != null) {
			// Select between a project list depending on areaId single project
			// id or not
			int token = loader.getId();
			if (token == ProjectsQuery._TOKEN) {
				onProjectsQueryComplete(cursor);
			} else {
				if (token == SingleActionsQuery._TOKEN) {
					onSingleContainerQueryComplete(cursor);
				} else {
					if (token == ProjectsQuery._SIMPLE_TOKEN) {
						onSingleContainerWithOutFilterQueryComplete(cursor);
					} else {
						cursor.close();
					}
				}
			}
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}

	/**
	 * Reads the counters from the first row using the ProjectsQuery indices; an empty cursor
	 * leaves the row unchanged. A zero focus, due-date or today count removes that view's compound
	 * drawables and shows a spaced dot, while the actions count always shows a number.
	 */
	private void onSingleContainerWithOutFilterQueryComplete(Cursor c) {
			if (!c.moveToFirst()) {
				return;
			}
			// Detach number of actions and due date counters and
			// update its views
			final int singleActionsCount = c.getInt(ProjectsQuery.ACTIONS_COUNT);
			final int singleDueDateCount = c.getInt(ProjectsQuery.DUEDATE_COUNT);
			final int singleFocusCount = c.getInt(ProjectsQuery.FOCUS_COUNT);
			final int singleTodayCount = c.getInt(ProjectsQuery.TODAY_COUNT);
			// The counts are copied into final ints so the Runnable doesn't read the cursor when
			// it runs later.
			singleContainerHandler.post(new Runnable() {
				@Override
				public void run() {
					mTextViewActionsCounter.setText(String.valueOf(singleActionsCount));
					mTextViewFocusCounter.setText(String.valueOf(singleFocusCount));
					mTextViewOverDueCounter.setText(String.valueOf(singleDueDateCount));
					mTextViewTodayCounter.setText(String.valueOf(singleTodayCount));
					if (singleFocusCount == 0) {
						mTextViewFocusCounter.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						mTextViewFocusCounter.setText("  \u00b7");
					}
					if (singleDueDateCount == 0) {
						mTextViewOverDueCounter.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						mTextViewOverDueCounter.setText("  \u00b7");
					}
					if (singleTodayCount == 0) {
						mTextViewTodayCounter.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						mTextViewTodayCounter.setText("  \u00b7");
					}
				}
			});
	}

	/**
	 * Filtered variant using the SingleActionsQuery indices: a count of 3 shows "3" and a count of
	 * 0 shows a dot without leading spaces, and the drawables are left in place.
	 */
	private void onSingleContainerQueryComplete(Cursor c) {
			if (!c.moveToFirst()) {
				return;
			}
			// Detach number of actions and due date counters and
			// update its views
			final int singleActionsCount = c.getInt(SingleActionsQuery.ACTIONS_COUNT);
			final int singleDueDateCount = c.getInt(SingleActionsQuery.DUEDATE_COUNT);
			final int singleFocusCount = c.getInt(SingleActionsQuery.FOCUS_COUNT);
			final int singleTodayCount = c.getInt(SingleActionsQuery.TODAY_COUNT);
			singleContainerHandler.post(new Runnable() {
				@Override
				public void run() {
					mTextViewActionsCounter.setText(String.valueOf(singleActionsCount));
					if(singleFocusCount != 0){
						mTextViewFocusCounter.setText(String.valueOf(singleFocusCount));
					}else{
						mTextViewFocusCounter.setText("\u00b7");
					}
					if(singleDueDateCount != 0){
						
						mTextViewOverDueCounter.setText(String.valueOf(singleDueDateCount));
					}else{
						mTextViewOverDueCounter.setText("\u00b7");
					}
					if(singleTodayCount != 0){
						mTextViewTodayCounter.setText(String.valueOf(singleTodayCount));				
					}else{
						mTextViewTodayCounter.setText("\u00b7");
					}
					
				}
			});
	}

	/**
	 * changeCursor closes the previous cursor, and the project counter shows the row count, for
	 * example "4" for four projects.
	 */
	private void onProjectsQueryComplete(Cursor cursor) {
		mAdapter.changeCursor(cursor);

		mProjectsCounter.setText(String.valueOf(cursor.getCount()));
	}

	/**
	 * The projects loader detaches its cursor with swapCursor, which leaves it open. The filtered
	 * single-actions loader blanks the four counters. A reset of the unfiltered query changes
	 * nothing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int token = loader.getId();
		if (token == ProjectsQuery._TOKEN) {
			mAdapter.swapCursor(null);
		} else {
			if (token == SingleActionsQuery._TOKEN) {
				singleContainerHandler.post(new Runnable() {
					@Override
					public void run() {
						mTextViewActionsCounter.setText("");
						mTextViewFocusCounter.setText("");
						mTextViewOverDueCounter.setText("");
						mTextViewTodayCounter.setText("");
					}
				});
			}
		}
	}

	/**
	 * Does nothing when the state is unchanged. Showing fades the progress view out and the list
	 * in; hiding makes the list INVISIBLE, so it keeps its layout space.
	 */
	public void setListShown(boolean shown, boolean animate) {
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Both overrides route the calls to this fragment's own containers with or without animation.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * _TOKEN and _SIMPLE_TOKEN are two loader ids sharing this projection; the index constants
	 * follow its order.
	 */
	private interface ProjectsQuery {
		int _TOKEN = 362795;
		int _SIMPLE_TOKEN = 221241;

		String[] PROJECTION = { "_id", // 0
				"project_name", // 1
				"project_position", // 2
				"actions_count", // 3
				"focus_count", // 4
				"duedate_count", // 5
				"today_count" // 6
		};

		int _ID = 0;
		int PROJECT_NAME = 1;
		int PROJECT_POSITION = 2;
		int ACTIONS_COUNT = 3;
		int FOCUS_COUNT = 4;
		int DUEDATE_COUNT = 5;
		int TODAY_COUNT = 6;
	}

	/**
	 * _id is column 0, so the counter indices start at 1.
	 */
	private interface SingleActionsQuery {
		int _TOKEN = 3643325;

		String[] PROJECTION = { "_id", // 0
				"actions_count", // 1
				"focus_count", // 2
				"duedate_count", // 3
				"today_count" // 4
		};

		int ACTIONS_COUNT = 1;
		int FOCUS_COUNT = 2;
		int DUEDATE_COUNT = 3;
		int TODAY_COUNT = 4;
	}

	/**
	 * singleActionQuery is updated before the restarts so the observer looks up the same loader.
	 * restartLoader, unlike initLoader, builds new loaders that use the new filter.
	 */
	@Override
	public void setFilterArea(int areaId) {

		filterAreaId = areaId;
		// Select between a project list depending on areaId single project id
		// or not
		if (filterAreaId == 0) {
			singleActionQuery = ProjectsQuery._SIMPLE_TOKEN;
		} else {
			singleActionQuery = SingleActionsQuery._TOKEN;
		}
		getLoaderManager().restartLoader(singleActionQuery, null, this);
		getLoaderManager().restartLoader(ProjectsQuery._TOKEN, null, this);
	}
}
