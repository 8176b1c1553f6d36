/*
 * Builds the screen for entering a new action and writes it through the content resolver. Area,
 * project, due date with recurrence, delegated user and contexts are chosen in picker dialogs.
 * Their choices come back through the callback interfaces this class implements, are stored in the
 * fields, and are pushed to the views by refresUiWithClassAttributes. On a fresh start, cursor
 * loaders fill in a default project and area from the fragment arguments; after recreation, the
 * fields come from the saved Bundle instead. saveAction inserts the action row, then one row per
 * selected context under the new action's URI, unless the delete menu item has set the cancel
 * flag.
 */
package com.fennoza.android.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.ui.fragments.dialog.AreasPickerDialogFragment;
import com.fennoza.android.ui.fragments.dialog.ContextsPickerDialogFragment;
import com.fennoza.android.ui.fragments.dialog.DueDatePickerDialogFragment;
import com.fennoza.android.ui.fragments.dialog.IdNamePairValue;
import com.fennoza.android.ui.fragments.dialog.ProjectsPickerDialogFragment;
import com.fennoza.android.ui.fragments.dialog.UsersPickerDialogFragment;
import com.fennoza.android.utils.DateParseUtils;
import com.fennoza.android.utils.IntentUtil;
import com.fennoza.android.utils.RecurringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for creating a new Action.
 */
public class InsertActionFragment extends SherlockFragment implements OnEditorActionListener,
        OnClickListener,
        AreasPickerDialogFragment.Callbacks,
        UsersPickerDialogFragment.Callbacks,
        DueDatePickerDialogFragment.OnDateSetListener,
        ProjectsPickerDialogFragment.OnSelectionProjectListener,
        ContextsPickerDialogFragment.Callbacks,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * UI updates queued by refresUiWithClassAttributes. tryExecuteDeferredUiOperations runs them
     * and empties the list right away, so it holds only the update just added.
     */
    private List<Runnable> mDeferredUiOperations = new ArrayList<Runnable>();
    
    private TextView mActionDetailArea;
    private TextView mActionDetailProject;
    private TextView mActionDetailDuedate;
    private TextView mActionDetailDelegate;
    private TextView mActionDetailContexts;
    private GridView mActionDetailGridContext;
    private CheckBox mCompleteCheckBox;
    private CheckBox mFocusCheckBox;
    private EditText mActionDetailContent;
    private ArrayAdapter<IdNamePairValue> mActionContextsAdapter;

    /**
     * Action title. It is copied from the edit box when the box loses focus, on the keyboard's
     * Done action and at the start of saveAction, and it is written back to the box only when
     * state is restored.
     */
    private String mTitle;
  //Current selected Area Id.
    private int mAreaId;
    //Current selected Area name.
    private String mAreaName;
    //Current selected Project Id.
    private int mProjectId;
    //Current selected Project Name.
    private String mProjectName;
    //Default Area Id.
    private int mDefaultAreaId;
    //Default Project Id.
    private int mDefaultProjectId;
  //Current selected Delegated user Id.
    private int mDelegatedUserId;
    //Current selected delegated user name.
    private String mDelegatedUserName;
    //Current DueDate
    private String mDueDate;
    //Current recurrence
    private String mRecurrenceEvery;
    /**
     * Unit that goes with mRecurrenceEvery. Both feed the calendar icon level, the due-date label
     * and the inserted row.
     */
    private int mRecurrenceUnit;
    //Current checkBox Star value
    private boolean mStarred;
  //Current checkBox Complete value
    private boolean mComplete;
    //All Current Selected contexts
    private ArrayList<IdNamePairValue> mSelectedContexts;
  //Support attrs for test on exit
    private boolean cancel;
    /**
     * The framework re-creates fragments through this public no-argument constructor, so inputs
     * arrive via getArguments() rather than constructor parameters.
     */
    public InsertActionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as 0, which every later check treats as "no default".
        Intent argsIntent = IntentUtil.fragmentArgumentsToIntent(getArguments());
        mDefaultAreaId = argsIntent.getIntExtra("areaId", 0);
        // The default project comes from the "containerID" extra. When it is non-zero,
        // onActivityCreated starts the project loader.
        mDefaultProjectId = argsIntent.getIntExtra("containerID", 0);
        // Without this, onCreateOptionsMenu is never called and the delete item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run at this point, so the views exist for the immediate refresh
        // below. Restored state takes priority, and the default-loading queries are skipped.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("mTitle");
            mAreaId = savedInstanceState.getInt("mAreaId", 0);
            mProjectId = savedInstanceState.getInt("mProjectId", 0);
            mDelegatedUserId = savedInstanceState.getInt("mDelegatedUserId", 0);
            mAreaName = savedInstanceState.getString("mAreaName");
            mProjectName = savedInstanceState.getString("mProjectName");
            mDelegatedUserName = savedInstanceState.getString("mDelegatedUserName");
            mDueDate = savedInstanceState.getString("mDueDate");
            mRecurrenceUnit = savedInstanceState.getInt("mRecurrenceUnit", 0);
            mRecurrenceEvery = savedInstanceState.getString("mRecurrenceEvery");
            mStarred = savedInstanceState.getBoolean("mStarred", false);
            mComplete = savedInstanceState.getBoolean("mComplete", false);
            // A missing list is replaced by an empty one, so later code can iterate without null
            // checks.
            mSelectedContexts = savedInstanceState.getParcelableArrayList("contexts");
            if (mSelectedContexts == null) {
                mSelectedContexts = new ArrayList<IdNamePairValue>();
            }
            // Passes true so the restored title is written back into the edit box.
            refresUiWithClassAttributes(true);
        } else {
            // Project loading is started only for a non-zero default project. The area query
            // always starts, and the project result may restart it with a corrected default area.
            if (mDefaultProjectId != 0) {
                getLoaderManager().initLoader(ProjectQuery._TOKEN, null, this);
            }
            getLoaderManager().initLoader(AreasQuery._TOKEN, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key here must match the key read in onActivityCreated. A new field needs both
        // sides. The default ids are not saved because onCreate re-reads them from the arguments.
        super.onSaveInstanceState(outState);
        outState.putString("mTitle", mTitle);
        outState.putInt("mAreaId", mAreaId);
        outState.putInt("mProjectId", mProjectId);
        outState.putInt("mDelegatedUserId", mDelegatedUserId);
        outState.putString("mAreaName", mAreaName);
        outState.putString("mProjectName", mProjectName);
        outState.putString("mDelegatedUserName", mDelegatedUserName);
        outState.putString("mDueDate", mDueDate);
        outState.putInt("mRecurrenceUnit", mRecurrenceUnit);
        outState.putString("mRecurrenceEvery", mRecurrenceEvery);
        outState.putBoolean("mStarred", mStarred);
        outState.putBoolean("mComplete", mComplete);
        outState.putParcelableArrayList("contexts", mSelectedContexts);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so any layout parameters in the root of the layout file are
        // not applied against the container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.insert_action_fragment_layout, null);
        
        mCompleteCheckBox = (CheckBox) rootView.findViewById(R.id.action_detail_complete);
        mCompleteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Tracks the box immediately, so the saved state and saveAction see the current
                // value without reading the view.
                mComplete = isChecked;
                
            }
        });
        
        mFocusCheckBox = (CheckBox) rootView.findViewById(R.id.action_detail_focus);
        mFocusCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mStarred = isChecked;
            }
        });
        
        mActionDetailContent = (EditText) rootView.findViewById(R.id.action_detail_content);
        mActionDetailContent.setOnEditorActionListener(this);
        mActionDetailContent.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Captures the typed title when focus leaves the box, so it survives into mTitle
                // before any save or state save.
                if(!hasFocus){
                    mTitle = mActionDetailContent.getText().toString();
                } 
            }
        });
        
        mActionDetailArea = (TextView) rootView.findViewById(R.id.action_detail_area);
        mActionDetailArea.setOnClickListener(this);
        
        mActionDetailProject = (TextView) rootView.findViewById(R.id.action_detail_project);
        mActionDetailProject.setOnClickListener(this);

        mActionDetailDuedate = (TextView) rootView.findViewById(R.id.action_detail_duedate);
        mActionDetailDuedate.setOnClickListener(this);

        mActionDetailDelegate = (TextView) rootView.findViewById(R.id.action_detail_delegate);
        mActionDetailDelegate.setOnClickListener(this);
        
        mActionDetailContexts = (TextView) rootView.findViewById(R.id.action_detail_context);
        mActionDetailContexts.setOnClickListener(this);
        
        mActionDetailGridContext = (GridView) rootView.findViewById(R.id.action_detail_context_list);
        mActionDetailGridContext.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any chip in the grid reopens the contexts picker, the same as tapping
                // the contexts label.
                showContextsPickerDialog();
            }
        });
        
        // The list is created only if it does not exist yet. The adapter below is built over this
        // list object, and later reassignments of the field do not change the list the adapter
        // holds.
        if (mSelectedContexts == null) {
            mSelectedContexts = new ArrayList<IdNamePairValue>();
        } 
        mActionContextsAdapter = new ArrayAdapter<IdNamePairValue>(getActivity(), R.layout.action_detail_contexts_item, mSelectedContexts);
       mActionDetailGridContext.setAdapter(mActionContextsAdapter);
        return rootView;
    }

    public void saveAction() {
        // The edit box is re-read here, so a title typed without a focus change or a Done action
        // is still saved.
        mTitle = mActionDetailContent.getText().toString();
        // cancel is set only by the delete menu item. Once set, this method returns without
        // inserting.
        if(!cancel){
            // A row is written only with a non-empty title and a non-zero area. Otherwise the
            // method returns silently, with no message.
            if ( mTitle != null && ! mTitle.isEmpty() && mAreaId != 0) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("action_title", mTitle);
                contentValue.put("action_area_id", mAreaId);
                // A project id or delegate id of 0 means none. The column is left out of the
                // insert instead of storing 0.
                if (mProjectId != 0) {
                    contentValue.put("action_container_id", mProjectId);
                }
                if (mDelegatedUserId != 0) {
                    contentValue.put("action_delegate_user_id", mDelegatedUserId);
                }
                contentValue.put("action_duedate", mDueDate);
                contentValue.put("action_recurring_unit", mRecurrenceUnit);
                contentValue.put("action_recurring_every", mRecurrenceEvery);
                // Booleans are stored as 1 or 0.
                contentValue.put("action_focus", mStarred ? 1 : 0);
                contentValue.put("action_completed", mComplete ? 1 : 0);

                // The returned URI is expected to end with the new row's id, and getId yields -1
                // when the insert produced no row.
                Uri actionUri = getActivity().getContentResolver().insert(FennozaContract.Actions.CONTENT_URI, contentValue);
                //Check if the action was inserted
                if(FennozaContract.Actions.getId(actionUri) == -1){
                    Toast.makeText(getActivity(), R.string.not_saved_message, Toast.LENGTH_LONG).show();
                } else {
                    // Context links are written only after the action has an id, because their URI
                    // is built from that id.
                    Uri contextsActionUri = FennozaContract.Actions.buildContextsDirUri(FennozaContract.Actions.getIdAsStirng(actionUri));
                    contextsActionUri = FennozaContract.addCallerIsSyncAdapterParameter(contextsActionUri);
                    // One insert per selected context. For example, two selected contexts produce
                    // two rows, each carrying only context_id.
                    for (IdNamePairValue contexts : mSelectedContexts) {
                        ContentValues values = new ContentValues();
                        values.put("context_id", contexts.getId());
                        getActivity().getContentResolver().insert(contextsActionUri, values);
                    }
                }
            }
        }
    
    }
    /**
     * Refresh UI with class attributes
     */
    private void refresUiWithClassAttributes(final boolean fromCursor) {
        // All views are read and set inside the runnable, and it runs synchronously at the end of
        // this call. Callers must therefore invoke this only after onCreateView has assigned the
        // views.
        mDeferredUiOperations.add(new Runnable() {
            @Override public void run() {
                // Only restore passes true. Every other refresh leaves the edit box's text alone
                // so that typing in progress is kept.
                if (fromCursor) {
                    mActionDetailContent.setText(mTitle);
                }
                mActionDetailArea.setText(mAreaName);
                mActionDetailProject.setText(mProjectName);
                
                // The same due date and recurrence drive two level-list drawables: this calendar
                // icon on the due-date label, and the due-date icon drawn on the title box below.
                Drawable calendarIcon = getActivity().getResources().getDrawable(R.drawable.ico_detail_duedate_list);
                calendarIcon.setLevel(RecurringUtils.getRecurrentLevel(mRecurrenceEvery, mRecurrenceUnit));
                
                mActionDetailDuedate.setCompoundDrawablesWithIntrinsicBounds(calendarIcon, null, null, null);
                mActionDetailDuedate.setText(DateParseUtils.formatToShowWithRecurrence(getActivity(),mDueDate, mRecurrenceEvery, mRecurrenceUnit));
                
                Drawable img = getActivity().getResources().getDrawable( R.drawable.due_date_level_list );
                img.setLevel(DateParseUtils.getLevel(mDueDate));
                mActionDetailContent.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

                mActionDetailDelegate.setText(mDelegatedUserName);

                mCompleteCheckBox.setChecked(mComplete);
                mFocusCheckBox.setChecked(mStarred);
                // When there are contexts, the adapter is cleared and refilled from the field, and
                // the "contexts" label is hidden behind the grid. When there are none, the label
                // is shown as the tap target.
                if (!mSelectedContexts.isEmpty()) {
                    mActionContextsAdapter.clear();
                    for (IdNamePairValue context : mSelectedContexts) {
                        mActionContextsAdapter.add(context);
                    }
                    mActionDetailContexts.setVisibility(View.GONE);
                } else { 
                    mActionDetailContexts.setVisibility(View.VISIBLE);
                }
            }
        });
        tryExecuteDeferredUiOperations();
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the detail menu, which includes the delete item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.action_detail_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
    * This hook is called when a menu item is selected
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Sets the flag before finishing, so a saveAction call made after this returns
                // without writing.
                cancel = true;
                //if the cancel key is clicked, then set cancel to true
                getActivity().finish();
                break;
            default:
                // Any other item goes to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    private void tryExecuteDeferredUiOperations() {
        // Runs every queued update in order, then empties the queue so none runs twice.
        for (Runnable r : mDeferredUiOperations) {
            r.run();
        }
        mDeferredUiOperations.clear();
    }
    
    /**
     * Show fragment to edit project.
     * 
     */
    private  void showProjectPickerDialogFragment(){       
        // Uses the child fragment manager, so the dialog is owned by this fragment and reaches it
        // through the listener set below.
        FragmentManager fm = getChildFragmentManager();
        // Receives the current area id and name along with the current project id.
        ProjectsPickerDialogFragment projectPickerDialogFragment =  ProjectsPickerDialogFragment.newInstance(mAreaId, mAreaName, mProjectId);
        projectPickerDialogFragment.setOnSelectionProjectListener(this);
        projectPickerDialogFragment.show(fm, "fragment_edit_project");        
    }
    
    /**
     * Show fragment to edit Area.
     * 
     */
    private  void showAreaPickerDialogFragment(){      
        FragmentManager fm = getChildFragmentManager();
        // Receives the current area id. The choice comes back through onAreaSelected.
        AreasPickerDialogFragment areaPickerDialogFragment =  AreasPickerDialogFragment.newInstance(mAreaId);
        areaPickerDialogFragment.setCallback(this);
        areaPickerDialogFragment.show(fm, "fragment_edit_area");        
    }

    /**
     * Show fragment to edit the delegated user.
     * 
     */
    private  void showDelegatedUserPickerDialog(){      
        FragmentManager fm = getChildFragmentManager();
        // Receives the current delegate id. The choice comes back through onUserSelected.
        UsersPickerDialogFragment usersPickerDialogFragment =  UsersPickerDialogFragment.newInstance(mDelegatedUserId);
        usersPickerDialogFragment.setCallback(this);
        usersPickerDialogFragment.show(fm, "fragment_edit_users");        
    }
    
    /**
     * Show fragment to edit Contexts.
     * 
     */
    private  void showContextsPickerDialog(){      
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier contexts dialog with this tag is removed in the same transaction as the new
        // one is shown, so only one is attached.
        ContextsPickerDialogFragment  contextsPickerDialogFragment = (ContextsPickerDialogFragment) fm.findFragmentByTag("fragment_edit_contexts");
        if (contextsPickerDialogFragment != null) {
            ft.remove(contextsPickerDialogFragment);
        }

        ft.addToBackStack(null);
        // Receives the current selection list. The choice comes back through onContextSelected.
        contextsPickerDialogFragment =  ContextsPickerDialogFragment.newInstance(mSelectedContexts);
        contextsPickerDialogFragment.setCallback(this);
        contextsPickerDialogFragment.show(ft, "fragment_edit_contexts");        
    }
    
    /**
     * Show fragment to edit the due date and recurrence.
     * 
     */
    private void showDatePickerDialog() {
        // Receives the current date and recurrence. The result comes back through onDueDateSet.
        DueDatePickerDialogFragment newFragment = DueDatePickerDialogFragment.newInstance(mDueDate, mRecurrenceEvery, mRecurrenceUnit);
        newFragment.setCallback(this);
        newFragment.show(getChildFragmentManager(), "datePicker");
    }
    
    @Override
    public boolean onAreaSelected(int areaId, String areaName) {
        // Picking the area that is already selected changes nothing. A different area also resets
        // the project fields, and the project name becomes null, so the project label goes blank
        // on refresh.
        if (mAreaId != areaId) {
            mAreaId = areaId;
            mAreaName = areaName;
            //Clear the project selection
            mProjectId = 1;
            mProjectName = null;
            refresUiWithClassAttributes(false);
        }
        // Every callback in this class returns true whether or not anything changed.
        return true;
    }

    @Override
    public boolean onProjectSelected(int projectId, String projectName) {
        // Refreshes only when the project id differs. The name is taken along with the id.
        if (mProjectId != projectId ) {
            mProjectId = projectId;
            mProjectName = projectName;
            refresUiWithClassAttributes(false);
        }
        return true;
    }

    @Override
    public boolean onUserSelected(int delegatedUserId, String delegatedUserName) {
        // Refreshes only when the user id differs.
        if (delegatedUserId != mDelegatedUserId ) {
            mDelegatedUserId = delegatedUserId;
            mDelegatedUserName = delegatedUserName;
            refresUiWithClassAttributes(false);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onContextSelected(List<IdNamePairValue> selectedContexts) {
        // The cast below requires the picker to hand back an ArrayList.
        if (selectionChange(selectedContexts, mSelectedContexts)) {
            mSelectedContexts = (ArrayList<IdNamePairValue>) selectedContexts;
            // The adapter is refilled here and again inside the refresh. Both passes clear first,
            // so the grid ends with one copy of each context.
            mActionContextsAdapter.clear();
            for (IdNamePairValue context : mSelectedContexts) {
                mActionContextsAdapter.add(context);
            }
            refresUiWithClassAttributes(false);
        }
        return true;
    }


    private boolean selectionChange(List<IdNamePairValue> selectedContexts, List<IdNamePairValue> previousContexts) {
        // Compares as sets with a size check, using the elements' equals. For example, [A,B]
        // against [B,A] has equal sizes and mutual containsAll, so it returns false. [A,A] against
        // [A,B] has equal sizes, but [A,A] does not contain B, so it returns true.
        return selectedContexts.size() != previousContexts.size() || !selectedContexts.containsAll(previousContexts) || !previousContexts.containsAll(selectedContexts);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action is consumed: the title is captured and the keyboard is hidden.
        // Other actions return false and get the default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            mTitle = mActionDetailContent.getText().toString();
            
            /* Use the InputMethodManager to hide keyboard. */
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActionDetailContent.getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onDueDateSet(String date, String recurrenceEvery, int recurrenceUnit) {
        // Unlike the other callbacks, this stores and refreshes unconditionally, even when the
        // values are unchanged.
        mDueDate = date;
        mRecurrenceEvery = recurrenceEvery;
        mRecurrenceUnit = recurrenceUnit;
        refresUiWithClassAttributes(false);
        return true;
    }
    
    /**
     * Loader id and projection for reading one project. The column index constants follow the
     * order of PROJECTION, so the two must change together.
     */
    private interface ProjectQuery {

        /**
         * Loader ids must differ between the two queries, because onLoadFinished routes each
         * result by id.
         */
        int _TOKEN = 0x1041;

        String[] PROJECTION = {
            "_id",
            "project_name",
            "area_id"
        };

        int _ID = 0;
        int PROJECT_NAME= 1;
        int PROJECT_AREA_ID = 2;
    }
    
    /**
     * Loader id and projection for area rows. _ID and AREA_NAME are positions in PROJECTION.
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
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader loader = null;
        if (id == AreasQuery._TOKEN) {
            // With no default area, all areas are queried in position order, and
            // onDefaultAreaQueryComplete takes the first row. Otherwise only the area with the
            // default id is queried.
            if (mDefaultAreaId == 0) {
                loader = new CursorLoader(getActivity(),
                        FennozaContract.Areas.CONTENT_URI,
                        AreasQuery.PROJECTION,
                        null,
                        null,
                        "area_position ASC");
            } else {
                loader = new CursorLoader(getActivity(),
                        FennozaContract.Areas.buildUri(String.valueOf(mDefaultAreaId)),
                        AreasQuery.PROJECTION,
                        null,
                        null,
                        "area_position ASC");
            }
        } else if (id == ProjectQuery._TOKEN) {
            // Queries only the row for the default project id, which onActivityCreated guarantees
            // is non-zero.
            loader = new CursorLoader(getActivity(),
                    FennozaContract.Projects.buildUri(String.valueOf(mDefaultProjectId)),
                    ProjectQuery.PROJECTION,
                    null,
                    null,
                    "project_position ASC");
        }
        // Returns null for any id other than the two tokens.
        return loader;
    }


    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the fragment is detached are ignored. A cursor with an unknown
        // id is closed here.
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

    private void onDefaultAreaQueryComplete(Cursor cursor) {
        if (getActivity() != null) {
            // An empty cursor leaves the area fields untouched, and no refresh happens.
            if (cursor.moveToFirst()) {
                mAreaId = cursor.getInt(AreasQuery._ID);
                mAreaName = cursor.getString(AreasQuery.AREA_NAME);
                refresUiWithClassAttributes(false);
            }
        }
    }

    private void onDefaultProjectQueryComplete(Cursor cursor) {
        if (getActivity() != null) {
            if (cursor.moveToFirst()) {
                // The project row also supplies the area id. In that case the default area is
                // updated, and the area loader is restarted so it re-queries with that area.
                mProjectId = cursor.getInt(ProjectQuery._ID);
                mProjectName = cursor.getString(ProjectQuery.PROJECT_NAME);
                // The single-actions container has no area (NULL reads as 0), so the given area
                // stays; a real project replaces it with its own.
                if (cursor.getInt(ProjectQuery.PROJECT_AREA_ID) != 0) {
                    mAreaId = cursor.getInt(ProjectQuery.PROJECT_AREA_ID);
                    mDefaultAreaId = mAreaId;
                }
                // The restart is needed because the area loader was already started in
                // onActivityCreated with the earlier default id.
                getLoaderManager().restartLoader(AreasQuery._TOKEN, null, this);
                refresUiWithClassAttributes(false);
            }
        }
    }
    
    /**
     * Nothing to release here, because onLoadFinished copies the values it needs out of each
     * cursor and keeps no reference to it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the five labels registered in onCreateView. Each one opens its
        // picker dialog.
        switch (view.getId()) {
            case R.id.action_detail_area:
                showAreaPickerDialogFragment();
                break;
            case R.id.action_detail_project:
                showProjectPickerDialogFragment();
                break;
            case R.id.action_detail_duedate:
                showDatePickerDialog();
                break;
            case R.id.action_detail_delegate:
                showDelegatedUserPickerDialog();
                break;
            case R.id.action_detail_context:
                showContextsPickerDialog();
                break;
            default:
                break;
         }
    }

  

}
