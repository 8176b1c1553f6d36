/*
 * Presents an inbox item as an editable action form and writes it to the content provider as a new
 * action with its contexts. On first creation three cursor loaders fetch the oldest item, a
 * default project and an area, and their callbacks fill the fields; the project result restarts
 * the area loader filtered to that project's area. Picker dialogs hosted in the child fragment
 * manager report choices back through the implemented callbacks, which update the fields and
 * redraw the form. Every redraw goes through refresUiWithClassAttributes, and the fields
 * round-trip through the instance state bundle so a recreated fragment skips the loaders.
 * saveAction needs the views to exist, because it reads the title from the edit box.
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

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
import com.fennoza.android.ui.phone.CommentsDetailActivity;
import com.fennoza.android.utils.DateParseUtils;
import com.fennoza.android.utils.RecurringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProcessInboxFragment extends SherlockFragment implements TextView.OnEditorActionListener,
        View.OnClickListener, AreasPickerDialogFragment.Callbacks, UsersPickerDialogFragment.Callbacks,
        DueDatePickerDialogFragment.OnDateSetListener, ProjectsPickerDialogFragment.OnSelectionProjectListener,
        ContextsPickerDialogFragment.Callbacks, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Queue of view updates built by refresUiWithClassAttributes; it is drained right after each
     * addition, so between calls it is empty.
     */
    private List<Runnable> mDeferredUiOperations = new ArrayList<Runnable>();

    private TextView mActionDetailArea;

    private TextView mActionDetailProject;

    private TextView mActionDetailDuedate;

    private TextView mActionDetailDelegate;

    private TextView mActionDetailContexts;

    private TextView mActionDetailComments;

    private CheckBox mFocusCheckBox;

    private CheckBox mCompleteCheckBox;

    private EditText mActionDetailContent;

    private GridView mActionDetailGridContext;

    /**
     * Area and project ids use 0 for "none". saveAction refuses to write without an area and
     * leaves out the project column when it is 0.
     */
    private int mAreaId;

    private String mAreaName;

    private int mProjectId;

    private String mProjectName;

    private String mDueDate;

    private int mRecurrenceUnit;

    private String mRecurrenceEvery;

    private int mDelegatedUserId;

    private String mDelegatedUserName;

    /**
     * Contexts chosen for the action; kept non-null by onCreateView and the restore path, because
     * the adapter, the redraw and saveAction iterate it directly.
     */
    private ArrayList<IdNamePairValue> mSelectedContexts;

    private boolean mComplete;

    private boolean mStarred;

    private int mDefaultProjectId;

    private String mTitle;

    private String mComments;

    private String mCollectedAt;

    private ArrayAdapter<IdNamePairValue> mActionContextsAdapter;

    /**
     * Area id taken from the default project; while it is 0 the area loader queries every area and
     * takes the first by position.
     */
    private int mDefaultAreaId;

    /**
     * Set by the delete menu item; once true, saveAction returns without inserting anything.
     */
    private boolean cancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ico_tb_process_s);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved bundle means the fields can be restored from it, so the loaders are not started
        // and cannot overwrite edits made before recreation.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("mTitle");
            mComments = savedInstanceState.getString("mComments");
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
            mSelectedContexts = savedInstanceState.getParcelableArrayList("contexts");
            if (mSelectedContexts == null) {
                mSelectedContexts = new ArrayList<IdNamePairValue>();
            }

            // Passes true so the restored title is written back into the edit box.
            refresUiWithClassAttributes(true);
        } else {
            // Each loader id is also the switch key in onCreateLoader and onLoadFinished, so the
            // three tokens must stay distinct.
            getLoaderManager().initLoader(ItemQuery._TOKEN, null, this);
            getLoaderManager().initLoader(ProjectQuery._TOKEN, null, this);
            getLoaderManager().initLoader(AreasQuery._TOKEN, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onActivityCreated; a key missing here comes back as 0,
        // false or null on restore.
        outState.putString("mTitle", mTitle);
        outState.putString("mComments", mComments);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_action_detail, null);

        mCompleteCheckBox = (CheckBox) rootView.findViewById(R.id.action_detail_complete);
        mCompleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComplete = isChecked;

            }
        });

        mFocusCheckBox = (CheckBox) rootView.findViewById(R.id.action_detail_focus);
        mFocusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mStarred = isChecked;
            }
        });

        mActionDetailContent = (EditText) rootView.findViewById(R.id.action_detail_content);
        mActionDetailContent.setOnEditorActionListener(this);
        mActionDetailContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The title is copied out when the box loses focus, when the IME "done" action
                // fires, and again in saveAction, so typed text is not lost whichever path ends
                // editing.
                if (!hasFocus) {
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
        mActionDetailComments = (TextView) rootView.findViewById(R.id.action_detail_comments);
        mActionDetailComments.setOnClickListener(this);

        mActionDetailContexts = (TextView) rootView.findViewById(R.id.action_detail_context);
        mActionDetailContexts.setOnClickListener(this);

        mActionDetailGridContext = (GridView) rootView.findViewById(R.id.action_detail_context_list);
        mActionDetailGridContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showContextsPickerDialog();

            }
        });

        // onCreateView can run before onActivityCreated restores the list, so an empty list is
        // created here for the adapter.
        if (mSelectedContexts == null) {
            mSelectedContexts = new ArrayList<IdNamePairValue>();
        }

        mActionContextsAdapter = new ArrayAdapter<IdNamePairValue>(getActivity(),
                R.layout.action_detail_contexts_item, mSelectedContexts);

        mActionDetailGridContext.setAdapter(mActionContextsAdapter);

        return rootView;
    }

    /*
     * Saves the processed item as a new action together with its contexts
     */
    public void saveAction() {
        // Reads the box directly so that text typed without a focus change or "done" action is
        // still saved.
        mTitle = mActionDetailContent.getText().toString();

        // Nothing is written for a cancelled form, an empty title or a missing area; for example,
        // a form with text but mAreaId 0 is silently dropped.
        if (cancel || mTitle == null || mTitle.isEmpty() || mAreaId == 0) {
            return;
        }

        ContentValues contentValue = new ContentValues();

        contentValue.put("action_title", mTitle);
        contentValue.put("action_area_id", mAreaId);
        // Optional foreign keys are added only when set, so a 0 id never reaches the provider as a
        // real reference.
        if (mProjectId != 0) {
            contentValue.put("action_container_id", mProjectId);
        }
        if (mDelegatedUserId != 0) {
            contentValue.put("action_delegate_user_id", mDelegatedUserId);
        }
        // Due date and recurrence are always put, so a null due date is stored as an explicit null
        // column.
        contentValue.put("action_duedate", mDueDate);
        contentValue.put("action_recurring_unit", mRecurrenceUnit);
        contentValue.put("action_recurring_every", mRecurrenceEvery);
        contentValue.put("action_focus", mStarred ? 1 : 0);
        contentValue.put("action_completed", mComplete ? 1 : 0);

        Uri actionUri = getActivity().getContentResolver().insert(FennozaContract.Actions.CONTENT_URI, contentValue);
        // The inserted row's URI carries the new action id, and that id builds the directory URI
        // under which the context links are inserted.
        Uri contextsActionUri = FennozaContract.Actions.buildContextsDirUri(FennozaContract.Actions
                .getIdAsStirng(actionUri));
        // The context link inserts are marked as coming from the sync adapter through this query
        // parameter.
        contextsActionUri = FennozaContract.addCallerIsSyncAdapterParameter(contextsActionUri);

        // One insert per selected context; an empty list leaves the action with no contexts.
        for (IdNamePairValue contexts : mSelectedContexts) {
            ContentValues values = new ContentValues();
            values.put("context_id", contexts.getId());
            getActivity().getContentResolver().insert(contextsActionUri, values);
        }

    }

    /*
     * Update UI with Action Atributes
     */

    private void refresUiWithClassAttributes(final boolean fromCursor) {
        // The update is queued and then run at once by tryExecuteDeferredUiOperations, so it runs
        // on the calling thread before this method returns.
        mDeferredUiOperations.add(new Runnable() {

            @Override
            public void run() {
                // Only loader and restore paths pass true; picker callbacks pass false so they do
                // not replace text the user is typing.
                if (fromCursor) {
                    mActionDetailContent.setText(mTitle);
                }
                mActionDetailArea.setText(mAreaName);
                mActionDetailProject.setText(mProjectName);

                Drawable calendarIcon = getActivity().getResources().getDrawable(R.drawable.ico_detail_duedate_list);
                // The calendar icon's drawable level comes from the recurrence fields, and the
                // content icon's level below comes from the due date.
                calendarIcon.setLevel(RecurringUtils.getRecurrentLevel(mRecurrenceEvery, mRecurrenceUnit));
                mActionDetailDuedate.setCompoundDrawablesWithIntrinsicBounds(calendarIcon, null, null, null);

                mActionDetailDuedate.setText(DateParseUtils.formatToShowWithRecurrence(getActivity(), mDueDate,
                        mRecurrenceEvery, mRecurrenceUnit));

                Drawable img = getActivity().getResources().getDrawable(R.drawable.due_date_level_list);
                img.setLevel(DateParseUtils.getLevel(mDueDate));
                mActionDetailContent.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                mActionDetailDelegate.setText(mDelegatedUserName);
                mCompleteCheckBox.setChecked(mComplete);
                mFocusCheckBox.setChecked(mStarred);

                // When contexts exist the grid is refilled and the placeholder label is hidden;
                // with none, the label stays visible as the tap target for opening the picker.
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
        // Runs the runnable just queued along with any earlier ones still waiting.
        tryExecuteDeferredUiOperations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_detail_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Marks the form cancelled before the activity finishes, so that a later
                // saveAction has no effect.
                cancel = true;
                getActivity().finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Runs the queued updates in insertion order, then empties the queue so no update runs twice.
     */
    private void tryExecuteDeferredUiOperations() {
        for (Runnable r : mDeferredUiOperations) {
            r.run();
        }
        mDeferredUiOperations.clear();

    }

    private void showProjectPickerDialogFragment() {
        FragmentManager fm = getChildFragmentManager();
        // The picker gets the current area so it can show that area's projects, plus the current
        // project so it can be marked.
        ProjectsPickerDialogFragment projectPickerDialogFragment = ProjectsPickerDialogFragment.newInstance(mAreaId,
                mAreaName, mProjectId);
        projectPickerDialogFragment.setOnSelectionProjectListener(this);
        projectPickerDialogFragment.show(fm, "fragment_edit_project");
    }

    private void showAreaPickerDialogFragment() {
        FragmentManager fm = getChildFragmentManager();
        AreasPickerDialogFragment areaPickerDialogFragment = AreasPickerDialogFragment.newInstance(mAreaId);
        areaPickerDialogFragment.setCallback(this);
        areaPickerDialogFragment.show(fm, "fragment_edit_area");
    }

    private void showDelegatedUserPickerDialog() {
        FragmentManager fm = getChildFragmentManager();
        UsersPickerDialogFragment usersPickerDialogFragment = UsersPickerDialogFragment.newInstance(mDelegatedUserId);
        usersPickerDialogFragment.setCallback(this);
        usersPickerDialogFragment.show(fm, "fragment_edit_users");
    }

    private void showContextsPickerDialog() {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any contexts dialog still attached under this tag is removed in the same transaction, so
        // only one copy is ever shown.
        ContextsPickerDialogFragment contextsPickerDialogFragment = (ContextsPickerDialogFragment) fm
                .findFragmentByTag("fragment_edit_contexts");
        if (contextsPickerDialogFragment != null) {
            ft.remove(contextsPickerDialogFragment);
        }
        // Putting the transaction on the back stack lets the back key pop the dialog.
        ft.addToBackStack(null);
        contextsPickerDialogFragment = ContextsPickerDialogFragment.newInstance(mSelectedContexts);
        contextsPickerDialogFragment.setCallback(this);
        contextsPickerDialogFragment.show(ft, "fragment_edit_contexts");
    }

    private void showDatePickerDialog() {
        DueDatePickerDialogFragment newFragment = DueDatePickerDialogFragment.newInstance(mDueDate, mRecurrenceEvery,
                mRecurrenceUnit);
        newFragment.setCallback(this);
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    @Override
    public boolean onAreaSelected(int areaId, String areaName) {
        // Changing the area clears the project name and replaces the project id, since the old
        // project may belong to the other area; picking the same area changes nothing.
        if (mAreaId != areaId) {
            mAreaId = areaId;
            mAreaName = areaName;
            mProjectId = 1;
            mProjectName = null;
            refresUiWithClassAttributes(false);
        }
        return true;
    }

    @Override
    public boolean onProjectSelected(int projectId, String projectName) {
        if (mProjectId != projectId) {
            mProjectId = projectId;
            mProjectName = projectName;
            refresUiWithClassAttributes(false);
        }
        return true;
    }

    @Override
    public boolean onUserSelected(int delegatedUserId, String delegatedUserName) {
        // Picking the current user again causes no redraw; every callback returns true whether or
        // not anything changed.
        if (delegatedUserId != mDelegatedUserId) {
            mDelegatedUserId = delegatedUserId;
            mDelegatedUserName = delegatedUserName;
            refresUiWithClassAttributes(false);
        }
        return true;
    }

    private void showWebComments() {
        // Opens the comments screen only when the item has non-empty comments; otherwise the tap
        // does nothing.
        if (mComments != null && !mComments.isEmpty()) {
            Intent intent = new Intent(getActivity(), CommentsDetailActivity.class);
            intent.putExtra("KEY_COMMENTS_CONTENT", mComments);
            startActivity(intent);
        }

    }

    @Override
    public boolean onContextSelected(List<IdNamePairValue> selectedContexts) {
        // Only a different set of contexts replaces the list and refills the grid.
        if (selectionChange(selectedContexts, mSelectedContexts)) {
            // The callback's list has to be an ArrayList, because it becomes the field that the
            // bundle and adapter code use.
            mSelectedContexts = (ArrayList<IdNamePairValue>) selectedContexts;
            mActionContextsAdapter.clear();
            for (IdNamePairValue context : mSelectedContexts) {
                mActionContextsAdapter.add(context);
            }
            refresUiWithClassAttributes(false);
        }
        return true;
    }

    /**
     * Tells whether the two context lists differ in their elements.
     */
    private boolean selectionChange(List<IdNamePairValue> selectedContexts, List<IdNamePairValue> currentContexts) {
        // Equal sizes plus mutual containment count as "no change". With duplicates, [A, A, B]
        // against [A, B, B] has equal sizes and each list contains the other, so it returns false.
        return (selectedContexts.size() != currentContexts.size() || !selectedContexts.containsAll(currentContexts) || !currentContexts
                .containsAll(selectedContexts));

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the IME "done" action is consumed; it stores the title and hides the keyboard, and
        // other actions are left to the system.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            mTitle = mActionDetailContent.getText().toString();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActionDetailContent.getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onDueDateSet(String date, String recurrenceEvery, int recurrenceUnit) {
        mDueDate = date;
        mRecurrenceEvery = recurrenceEvery;
        mRecurrenceUnit = recurrenceUnit;
        refresUiWithClassAttributes(false);
        return true;
    }

    /**
     * Column indexes below follow the order of PROJECTION; the project's area id is used to seed
     * the default area.
     */
    private interface ProjectQuery {

        int _TOKEN = 4161;

        String[] PROJECTION = { "_id", "project_name", "area_id" };

        int _ID = 0;

        int PROJECT_NAME = 1;

        int PROJECT_AREA_ID = 2;
    }

    private interface ItemQuery {

        /**
         * Item query: the rows are sorted by collected time ascending, and onNextItemQueryComplete
         * reads only the first row, so the oldest inbox item is shown.
         */
        int _TOKEN = 4;

        String[] PROJECTION = { "item_title", "item_comments", "item_collected_at" };

        int TITLE = 0;

        int COMMENTS = 1;

        int COLLECTED_AT = 2;
    }

    private interface AreasQuery {
        int _TOKEN = 101010;

        String[] PROJECTION = { "_id", "area_name", };

        int _ID = 0;

        int AREA_NAME = 1;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader loader = null;
        switch (id) {
            case ItemQuery._TOKEN:
                // Each token maps to one URI, projection and sort order; an unknown id returns a
                // null loader.
                loader = new CursorLoader(getActivity(), FennozaContract.Items.buildUriNext(), ItemQuery.PROJECTION,
                        null, null, "item_collected_at ASC");
                break;
            case ProjectQuery._TOKEN:
                loader = new CursorLoader(getActivity(),
                        FennozaContract.Projects.buildUri(String.valueOf(mDefaultProjectId)), ProjectQuery.PROJECTION,
                        null, null, "project_position ASC");
                break;
            case AreasQuery._TOKEN:
                // The first area load runs before the project result arrives, so it queries all
                // areas. After onDefaultProjectQueryComplete sets mDefaultAreaId, the restarted
                // load asks for that single area.
                if (mDefaultAreaId == 0) {
                    loader = new CursorLoader(getActivity(), FennozaContract.Areas.CONTENT_URI, AreasQuery.PROJECTION,
                            null, null, "area_position ASC");
                } else {
                    loader = new CursorLoader(getActivity(),
                            FennozaContract.Areas.buildUri(String.valueOf(mDefaultAreaId)), AreasQuery.PROJECTION,
                            null, null, "area_position ASC");
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // ignore results once the fragment is detached from its activity
        if (getActivity() == null) {
            return;
        }
        // Results are dispatched by loader id to the handler that copies the first row into the
        // fields.
        switch (loader.getId()) {
            case ItemQuery._TOKEN:
                onNextItemQueryComplete(cursor);
                break;
            case ProjectQuery._TOKEN:
                onDefaultProjectQueryComplete(cursor);
                break;

            case AreasQuery._TOKEN:
                onDefaultAreaQueryComplete(cursor);
                break;
            // A cursor from an unrecognised loader is closed here, because no handler will read
            // it.
            default:
                cursor.close();

        }

    }

    private void onNextItemQueryComplete(Cursor cursor) {
        if (getActivity() == null) {
            return;
        }
        // An empty cursor, such as an empty inbox, leaves the fields and views unchanged.
        if (cursor.moveToFirst()) {
            mTitle = cursor.getString(ItemQuery.TITLE);
            mComments = cursor.getString(ItemQuery.COMMENTS);
            mCollectedAt = cursor.getString(ItemQuery.COLLECTED_AT);
            refresUiWithClassAttributes(true);
        }
    }

    private void onDefaultAreaQueryComplete(Cursor data) {
        if (getActivity() == null) {
            return;
        }
        // The first row wins. With no default area set, this is the area with the lowest position.
        if (data.moveToFirst()) {

            mAreaId = data.getInt(AreasQuery._ID);
            mAreaName = data.getString(AreasQuery.AREA_NAME);
            refresUiWithClassAttributes(true);
        }
    }

    private void onDefaultProjectQueryComplete(Cursor data) {
        if (getActivity() == null) {
            return;
        }
        // The default project also fixes the area; the area loader is then restarted so the area
        // name shown matches this project's area.
        if (data.moveToFirst()) {

            mProjectId = data.getInt(ProjectQuery._ID);
            mProjectName = data.getString(ProjectQuery.PROJECT_NAME);
            mAreaId = data.getInt(ProjectQuery.PROJECT_AREA_ID);
            // Storing the area id here makes the restarted area loader take the single-area branch
            // in onCreateLoader.
            mDefaultAreaId = mAreaId;
            // restartLoader drops the earlier area result, so the area shown ends up being the
            // project's area rather than the first one by position.
            getLoaderManager().restartLoader(AreasQuery._TOKEN, null, this);
            refresUiWithClassAttributes(true);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_detail_comments:
                showWebComments();
                break;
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
        }

    }

}
