/*
 * Shows a filtered list of actions loaded from a content URI, with a title, a row counter and a
 * progress view that swaps with the list. newInstance packs the URI, title and filter ids into
 * arguments. onActivityCreated hands them to reloadFromArguments, which copies them into fields
 * and restarts the loader. onCreateLoader then turns those fields into a selection and sort order.
 * The finished cursor feeds the adapter and the counter. A content observer forces a reload when
 * actions or notes change, and row clicks go to the host activity's Callbacks, whose answer
 * decides whether the selected id changes.
 */
package com.fennoza.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.ui.adapter.ActionsCursorAdapter;
import com.fennoza.android.utils.IntentUtil;
import com.fennoza.android.utils.SelectionBuilder;

public class ActionsListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String PROJECT_FILTER_ID = "containerID";
	/**
	 * Zero means no container filter; a nonzero value also switches the sort to container position
	 * in onCreateLoader.
	 */
	private int filterConainerId;
	public static final String CONTEXTS_FILTER_IDS="contextsIDs";
	/**
	 * Null or empty means no context filter; otherwise a row must match one of these ids.
	 */
	private int[] filterContextsIds;
	public static final String AREA_FILTER_ID= "areaId";
	/**
	 * Zero means no area filter.
	 */
	private int filterAreaId;

	public static final String LIST_TILE = "title";
	private String title;
	private TextView titleView;
	
	private Uri mActionsUri;
    
    private static final String STATE_SELECTED_ID = "selectedId";
    /**
     * Starts as the no-op callbacks so a click never hits a null field; onAttach replaces it with
     * the activity and onDetach puts the no-op back.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Zero counts as no selection, so onSaveInstanceState does not save it.
     */
    private int mSelectedActionId;

    private CursorAdapter mAdapter;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        public boolean onActionSelected(int actionId);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public boolean onActionSelected(int actionId) {
			// Returning true lets onListItemClick record the selection even with no host attached.
			return true;
		}
	};
	
	private TextView mActionsCounter;
    
    /**
     * A custom {@link ContentObserver} to refresh the list when details change.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer can still fire once the fragment has no activity; the reload is skipped
            // then.
            if (getActivity() == null) return;
            Loader<Cursor> loader = 
            		getLoaderManager().getLoader(ActionsCursorAdapter.ActionQuery._TOKEN);
            if (loader != null) {
                // A null loader means none was started, as when the arguments carried no URI.
                loader.forceLoad();
            }
        }
    };
    
    /**
     * Callers pass 0 for an unused area or container filter and null for no contexts. The URI is
     * put in the bundle only when non-null.
     */
    public static ActionsListFragment newInstance(Uri actionUri,String title, int filterAreaId,int filterProjectId,int[] filterContextsId) {
    	ActionsListFragment actionsFragment = new ActionsListFragment();
    	Bundle arguments = new Bundle();
    	if (actionUri!=null)
    		arguments.putParcelable("_uri",actionUri );
    	arguments.putString(LIST_TILE, title);
    	arguments.putInt(AREA_FILTER_ID, filterAreaId);
    	arguments.putInt(PROJECT_FILTER_ID, filterProjectId);
    	arguments.putIntArray(CONTEXTS_FILTER_IDS,filterContextsId);
		actionsFragment.setArguments(arguments );
		return actionsFragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ActionsListFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mSelectedActionId = savedInstanceState.getInt(STATE_SELECTED_ID);
        }
        reloadFromArguments(getArguments());
    }

	public void reloadFromArguments(Bundle arguments) {
		setEmptyText("No actions");
		setListAdapter(null);
		Intent intent = IntentUtil.fragmentArgumentsToIntent(arguments);
        mActionsUri = intent.getData();
        
        title=(String)intent.getExtras().get(LIST_TILE);
        filterAreaId =intent.getExtras().getInt(AREA_FILTER_ID);
        filterConainerId = intent.getExtras().getInt(PROJECT_FILTER_ID);
        filterContextsIds = intent.getExtras().getIntArray(CONTEXTS_FILTER_IDS);
        title=(String)intent.getExtras().get(LIST_TILE);
        if(mActionsUri != null){
            mAdapter = new ActionsCursorAdapter(getActivity());
	        setListAdapter(mAdapter);
	        setListShown(false);
	        // restartLoader rather than initLoader, so a second call with new filters discards the
	        // old loader and queries with the new fields.
	        getLoaderManager().restartLoader(ActionsCursorAdapter.ActionQuery._TOKEN, null, this);
        }
		
	}

    /**
     * Lets the host mark a row as selected from outside; notifyDataSetChanged makes the list
     * redraw its rows.
     */
    public void setSelectedActionId(int actionId) {
        mSelectedActionId = actionId;
        if (mAdapter!=null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * These views and the flag back the overriding setListShown; onCreateView fills them from the
     * custom layout.
     */
    View mProgressContainer;
    View mListContainer;
    boolean mListShown;
    public ListView mList;


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.action_list_layout, container, false);
        titleView=(TextView) root.findViewById(R.id.header_title);
		 // Id the list fragment looks up for its empty view
		 int INTERNAL_EMPTY_ID = 16711681;
		 root.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);
		 mList = (ListView)root.findViewById(android.R.id.list);
		 mListContainer = root.findViewById(R.id.listContainer);
		 mProgressContainer = root.findViewById(R.id.progressContainer);
		 mActionsCounter = (TextView)root.findViewById(R.id.textViewActionListCounter);
		 // Starts true so the first setListShown(false) from reloadFromArguments really switches
		 // to the progress view, since setListShown returns early when the state is unchanged.
		 mListShown=true;
        return root;
		
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// The title field is read in reloadFromArguments, so a later reload only updates the
		// header at the next resume.
		titleView.setText(title);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

        // Both registrations watch descendant URIs too and share one observer, so onDetach removes
        // both with one call.
        activity.getContentResolver().registerContentObserver(FennozaContract.Actions.CONTENT_URI, true, mObserver);
        activity.getContentResolver().registerContentObserver(FennozaContract.EvernoteNotes.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restoring with getInt yields 0 when the key is absent, which matches this skip.
        if (mSelectedActionId != 0) {
            outState.putInt(STATE_SELECTED_ID, mSelectedActionId);            
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is its cursor moved to the clicked row.
        Cursor cursor = ((Cursor) mAdapter.getItem(position));
        int actionId = cursor.getInt(ActionsCursorAdapter.ActionQuery._ID);
        // The selection only changes when the host accepts it; on false the old selection stays.
        if(mCallbacks.onActionSelected(actionId)){
	        mSelectedActionId = actionId;
	        mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
    	// Example: contexts {3, 7}, area 2, container 0 give the clause "context_id IN (?,?)" with
    	// args "3","7", plus the area clause with "2", sorted by action_position.
    	SelectionBuilder builder = new SelectionBuilder();
    	String sortOrder ="action_position ASC";
    	if(filterContextsIds !=null &&filterContextsIds.length>0){
    	    // Capacity of two chars per id covers the "?" and "," pairs.
    	    StringBuilder placeholder = new StringBuilder(filterContextsIds.length*2);
    	    for (int i=0; i < filterContextsIds.length; i++) {
    	        if (i > 0) placeholder.append(",");
    	        placeholder.append("?"); 
    	    }
    	    String[] Ids = new String[filterContextsIds.length];
    	    for (int i = 0; i < filterContextsIds.length ; i++)
    	    	Ids[i]=String.valueOf(filterContextsIds[i]);
    		builder.where("context_id IN ("+placeholder.toString() + ")",Ids);
    	}
    	if(filterAreaId != 0)
    		builder.where("actions.action_area_id=?",String.valueOf(filterAreaId));
    	if(filterConainerId != 0){
    		builder.where("actions.action_container_id=?",String.valueOf(filterConainerId));
    		// A container filter replaces the default sort with the position inside the container.
    		sortOrder="action_container_position ASC";
    	}
        return new CursorLoader(getActivity(), mActionsUri,
        		ActionsCursorAdapter.ActionQuery.PROJECTION, builder.getSelection(), builder.getSelectionArgs(), sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The load can finish once the fragment has no activity; the views are left alone then.
        if (getActivity() == null){
        	return;
        }
        int token = loader.getId();
        if (token == ActionsCursorAdapter.ActionQuery._TOKEN) {
        	mActionsCounter.setText(String.valueOf(data.getCount()));
            // changeCursor closes the previous cursor, unlike swapCursor.
            mAdapter.changeCursor(data);
        } else {
            // A cursor from any other loader id is not kept, so it is closed here.
            data.close();
        }
        
        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor leaves the old cursor open, as the loader still owns it.
        mAdapter.swapCursor(null);
    }


	/**
	 * The early return on unchanged state stops repeated calls from replaying the fade animations.
	 */
	public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's space in the layout while the progress
            // view shows.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }
    
    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
}
