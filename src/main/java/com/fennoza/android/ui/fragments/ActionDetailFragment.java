/*
 * Shows one action record, taken from the data URI in the fragment arguments, as an editable form
 * and writes the edits back through the ContentResolver. Two CursorLoaders fill the fields: one
 * for the action row and one for its contexts. Checkbox listeners, the title box, picker dialog
 * callbacks and the due-date callback all update the member fields and set dirty.
 * refresUiWithClassAttributes then copies those fields into the views. saveAction, called from
 * outside, updates the action row and then replaces its whole context list. onSaveInstanceState
 * and onActivityCreated carry the same fields across re-creation under the same keys.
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
import android.widget.ImageButton;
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
import com.fennoza.android.utils.ActionsHelper;
import com.fennoza.android.utils.DateParseUtils;
import com.fennoza.android.utils.IntentUtil;
import com.fennoza.android.utils.RecurringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the title box, every clickable row, both loaders and the five picker
 * dialogs, so all edits land in one set of fields.
 */
public class ActionDetailFragment extends SherlockFragment implements
        TextView.OnEditorActionListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AreasPickerDialogFragment.Callbacks,
        ContextsPickerDialogFragment.Callbacks,
        UsersPickerDialogFragment.Callbacks,
        DueDatePickerDialogFragment.OnDateSetListener,
        ProjectsPickerDialogFragment.OnSelectionProjectListener {

	/**
	 * An area id of 0 means no area has been set, and saveAction writes nothing while it stays 0.
	 */
	private int mAreaId;
	private int mProjectId;
	/**
	 * A value of 0 means the action has no delegate; saveAction stores it as SQL NULL.
	 */
	private int mDelegatedUserId;

	private String mAreaName;
	private String mProjectName;
	private String mDelegatedUserName;
	private String mDueDate;
	private String mTitle;

    private String mRecurrenceEvery;

    /**
     * Passed together with mRecurrenceEvery to RecurringUtils and DateParseUtils; neither value is
     * read on its own here.
     */
    private int mRecurrenceUnit;

	private boolean mStarred;
	private boolean mComplete;
	private boolean hasComments;
    /**
     * Set by every edit path; saveAction writes nothing unless it is true, or becomes true because
     * the title text changed.
     */
    private boolean dirty = false;

	private Uri mActionUri;
	private CheckBox mFocusCheckBox;
	private CheckBox mCompleteCheckBox;
	private TextView mActionDetailDuedate;
	private EditText mActionDetailContent;
	private TextView mActionDetailComments;
	private TextView mActionDetailProject;
	private TextView mActionDetailDelegate;
	private TextView mActionDetailArea;
	private TextView mActionDetailContexts;
    private ImageButton mDeleteActionButton;

    private GridView mActionDetailGridContext;
    private ArrayAdapter<IdNamePairValue> mActionContextsAdapter;
    private ArrayList<IdNamePairValue> mSelectedContexts;

	/**
	 * Each refresh queues one Runnable and tryExecuteDeferredUiOperations runs and clears the
	 * queue straight away, so it holds nothing between calls.
	 */
	private List<Runnable> mDeferredUiOperations = new ArrayList<Runnable>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are turned back into an Intent so the action URI can be read with getData.
		Intent intent = IntentUtil
				.fragmentArgumentsToIntent(getArguments());
		mActionUri = intent.getData();
		// The options menu is offered only when there is an action to show.
		if (mActionUri != null) setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // With no URI nothing is restored or loaded, and the form stays empty.
        if (mActionUri != null) {
            // On re-creation the fields come from the Bundle rather than the database, so unsaved
            // edits survive a rotation without a reload overwriting them.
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
                mStarred = savedInstanceState.getBoolean("mStarred");
                mComplete = savedInstanceState.getBoolean("mComplete");
                dirty = savedInstanceState.getBoolean("dirty", false);
                hasComments = savedInstanceState.getBoolean("hasComments", false);
                // A Bundle without the "contexts" key gives null, so an empty list is put in its
                // place; later code iterates mSelectedContexts without checking for null.
                mSelectedContexts = savedInstanceState.getParcelableArrayList("contexts");
                if (mSelectedContexts == null) mSelectedContexts = new ArrayList<IdNamePairValue>();
                refresUiWithClassAttributes(true);
            } else {
                // Both loaders call back to this fragment, and onLoadFinished tells them apart by
                // their tokens.
                getLoaderManager().initLoader(ActionDetailsQuery._TOKEN, null, this);
                getLoaderManager().initLoader(ActionContextsDetailsQuery._TOKEN, null, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated, or a restored field
        // silently falls back to its default.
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
        outState.putBoolean("hasComments", hasComments);
        outState.putBoolean("dirty", dirty);
        outState.putParcelableArrayList("contexts", mSelectedContexts);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflating with a null parent leaves the root's layout parameters to the container it is
	    // placed in.
	    ViewGroup rootView = (ViewGroup) inflater.inflate(
	    		R.layout.fragment_action_detail, null);
        mCompleteCheckBox = (CheckBox) rootView.findViewById(R.id.action_detail_complete);
	    // Each checkbox change marks the form dirty. setChecked in refresUiWithClassAttributes
	    // also fires these listeners, so a refresh sets dirty too.
	    mCompleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComplete = isChecked;
                dirty = true;
            }
        });
        mFocusCheckBox = (CheckBox) rootView.findViewById(R.id.action_detail_focus);
	    mFocusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mStarred = isChecked;
                dirty = true;
            }
        });
        mDeleteActionButton = (ImageButton) rootView.findViewById(R.id.action_detail_delete);
        mDeleteActionButton.setOnClickListener(this);

	    mActionDetailContent = (EditText) rootView.findViewById(R.id.action_detail_content);
	    mActionDetailContent.setOnEditorActionListener(this);
	    // Leaving the title box commits its text to mTitle. The IME Done action in onEditorAction
	    // and the text comparison in saveAction are the other two ways a title edit is recorded.
	    mActionDetailContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mTitle = mActionDetailContent.getText().toString();
                    dirty = true;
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
        // On the first creation onCreateView runs before onActivityCreated, so the list may still
        // be null here.
        if (mSelectedContexts == null) mSelectedContexts = new ArrayList<IdNamePairValue>();

        mActionContextsAdapter = new ArrayAdapter<IdNamePairValue>(getActivity(), R.layout.action_detail_contexts_item, mSelectedContexts);

        mActionDetailGridContext.setAdapter(mActionContextsAdapter);

	    return rootView;
	}

    /**
     * Needs the views from onCreateView and a non-null mActionUri. It returns without writing when
     * nothing is dirty, when the title is empty or when mAreaId is 0.
     */
    public void saveAction() {
        String title = mActionDetailContent.getText().toString();
        // A title that differs from the one loaded is an edit, even when neither focus loss nor
        // the keyboard's Done marked it.
        if (!title.equals(mTitle)) dirty = true;
        mTitle = title;
        if (!dirty || mTitle == null || mTitle.isEmpty() || mAreaId == 0) return;
        ContentValues contentValue = new ContentValues();
        contentValue.put("action_title", mActionDetailContent.getText().toString());
        contentValue.put("action_area_id", mAreaId);
        // Both branches store the value 0 when no project is set, so the column is never NULL.
        if (mProjectId != 0)
            contentValue.put("action_container_id", mProjectId);
        else
            contentValue.put("action_container_id", 0);
        if (mDelegatedUserId != 0)
            contentValue.put("action_delegate_user_id", mDelegatedUserId);
        else
            contentValue.putNull("action_delegate_user_id");
        contentValue.put("action_duedate", mDueDate);
        contentValue.put("action_recurring_unit", mRecurrenceUnit);
        contentValue.put("action_recurring_every", mRecurrenceEvery);
        contentValue.put("action_focus", mStarred ? 1 : 0);
        contentValue.put("action_completed", mComplete ? 1 : 0);
        getActivity().getContentResolver().update(mActionUri, contentValue, null, null);
        // The context links are rewritten in full rather than compared: all links are deleted,
        // then one row is inserted per selected context. A list of 3 contexts gives 1 delete and 3
        // inserts.
        Uri contextsActionUri = FennozaContract.Actions.buildContextsDirUri(FennozaContract.Actions.getIdAsStirng(mActionUri));
        // The URI carries the flag that marks the caller as the sync adapter, for both the delete
        // and the inserts.
        contextsActionUri = FennozaContract.addCallerIsSyncAdapterParameter(contextsActionUri);
        getActivity().getContentResolver().delete(contextsActionUri, null, null); // Remove all contexts.
        for (IdNamePairValue contexts : mSelectedContexts) {
            ContentValues values = new ContentValues();
            values.put("context_id", contexts.getId());
            getActivity().getContentResolver().insert(contextsActionUri, values);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the first row only. An empty cursor leaves every field and view as it was.
     */
    public void buildUiFromCursor(Cursor cursor) {
		if (getActivity() == null) return;
		if (cursor.moveToFirst()) {
			// Focus and completed count as true for any non-zero value, while comments count only
			// when the value is exactly 1; a stored 2 sets mStarred but not hasComments.
			mStarred = cursor.getInt(ActionDetailsQuery.FOCUS) != 0;
			mComplete = cursor.getInt(ActionDetailsQuery.COMPLETE) != 0;
			mTitle = cursor.getString(ActionDetailsQuery.TITLE);
			mAreaId = cursor.getInt(ActionDetailsQuery.AREA_ID);
			mAreaName = cursor.getString(ActionDetailsQuery.AREA_NAME) ;
			mProjectId = cursor.getInt(ActionDetailsQuery.CONTAINER_ID);
			mProjectName = cursor.getString(ActionDetailsQuery.PROJECT_NAME);
			mDueDate = cursor.getString(ActionDetailsQuery.DUEDATE);
			mDelegatedUserId = cursor.getInt(ActionDetailsQuery.DELEGATE_ID);
			mDelegatedUserName = cursor.getString(ActionDetailsQuery.USER_NAME);
            mRecurrenceUnit = cursor.getInt(ActionDetailsQuery.ACTION_RECURRING_UNIT);
            mRecurrenceEvery = cursor.getString(ActionDetailsQuery.ACTION_RECURRING_EVERY);
			hasComments = cursor.getInt(ActionDetailsQuery.HAS_COMMENTS) == 1;
			refresUiWithClassAttributes(true);
		}
	}

    /**
     * fromCursor controls whether the title box is overwritten: loaded or restored data replaces
     * it, while picker callbacks pass false so text being typed is kept.
     */
    private void refresUiWithClassAttributes(final boolean fromCursor) {
		mDeferredUiOperations.add(new Runnable() {
			@Override
			public void run() {
                if (fromCursor) mActionDetailContent.setText(mTitle);
                // Due date drawable images.
                Drawable img = getActivity().getResources().getDrawable(
                        R.drawable.due_date_level_list);
                img.setLevel(DateParseUtils.getLevel(mDueDate));
                mActionDetailContent.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                mActionDetailArea.setText(mAreaName);
                mActionDetailProject.setText(mProjectName);
                Drawable calendarIcon = getActivity().getResources().getDrawable(
                        R.drawable.ico_detail_duedate_list);
                // The calendar icon's level comes from the recurrence pair, so repeating and
                // one-off due dates can show different icons.
                calendarIcon.setLevel(RecurringUtils.getRecurrentLevel(mRecurrenceEvery,
                        mRecurrenceUnit));
                mActionDetailDuedate.setCompoundDrawablesWithIntrinsicBounds(calendarIcon, null, null, null);
                mActionDetailDuedate.setText(DateParseUtils.formatToShowWithRecurrence(getActivity(),
                        mDueDate, mRecurrenceEvery, mRecurrenceUnit));
			    mActionDetailDelegate.setText(mDelegatedUserName);
			    mCompleteCheckBox.setChecked(mComplete);
			    mFocusCheckBox.setChecked(mStarred);
			    if (hasComments) mActionDetailComments.setText("View comments...");
			    else mActionDetailComments.setText(null);
                // When contexts exist, the grid shows them and the "context" label is hidden. When
                // there are none, the label stays visible as the tap target that opens the picker.
                if (!mSelectedContexts.isEmpty()) {
                    mActionContextsAdapter.clear();
                    for(IdNamePairValue context : mSelectedContexts) {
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
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
	   // Any id other than ActionDetailsQuery._TOKEN gets the contexts query, sorted by
	   // context_position so the grid keeps the stored order.
	   return id == ActionDetailsQuery._TOKEN ?
               new CursorLoader(getActivity(), mActionUri, ActionDetailsQuery.PROJECTION, 
                null, null, null) : new CursorLoader(getActivity(),
                        FennozaContract.Actions.buildContextsDirUri(String.valueOf(FennozaContract.Actions.getId(mActionUri))),
                        ActionContextsDetailsQuery.PROJECTION, null, null,
                        "context_position ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) return;
        int token = loader.getId();
		if (token == ActionDetailsQuery._TOKEN) {
			buildUiFromCursor(cursor);
		} else if (token == ActionContextsDetailsQuery._TOKEN) {
            buildUiContextsFromCursor(cursor);
        } else {
			// A cursor from an unknown loader is closed here because no other code will read it.
			cursor.close();
		}
	}

    private void buildUiContextsFromCursor(Cursor cursor) {
        // A new list replaces the old one, so contexts from an earlier load never pile up across
        // reloads.
        mSelectedContexts = new ArrayList<IdNamePairValue>();
        if (cursor.moveToFirst()) {
            mActionDetailContexts.setVisibility(View.GONE);
            // Rows are read by count after moveToFirst, so each pass reads the current row before
            // moveToNext; a 3-row cursor gives 3 entries.
            for (int i=0; i<cursor.getCount(); i++) {
                mSelectedContexts.add(new IdNamePairValue(cursor.getInt(ActionContextsDetailsQuery._ID),
                        cursor.getString(ActionContextsDetailsQuery.TITLE)));
                cursor.moveToNext();
            }
            mActionContextsAdapter.clear();
            for (IdNamePairValue context : mSelectedContexts) mActionContextsAdapter.add(context);
        } else {
            mActionDetailContexts.setVisibility(View.VISIBLE);
        }
    }

    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
        // Once the contexts cursor is gone, the placeholder label is shown again. The details
        // loader needs no clean-up because its values are already copied into fields.
        if (loader.getId() == ActionContextsDetailsQuery._TOKEN) {
            mActionDetailContexts.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_detail_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
            // Clearing dirty before finishing means a later saveAction writes only if the title
            // text differs from mTitle.
            dirty = false;
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Passes true to setActionDeleted for this URI and closes the activity right away, without a
	 * confirmation step.
	 */
	protected void deleteAction() {
		ActionsHelper helper = new ActionsHelper(getSherlockActivity());
		helper.setActionDeleted(mActionUri, true);
		getSherlockActivity().finish();
	}

	private void tryExecuteDeferredUiOperations() {
		for (Runnable r : mDeferredUiOperations) {
			r.run();
		}
		mDeferredUiOperations.clear();
	}

    private void showProjectPickerDialogFragment() {
        // The pickers are hosted by the child fragment manager, and each one reports back through
        // the callback set on it.
        FragmentManager fm = getChildFragmentManager();
        ProjectsPickerDialogFragment projectPickerDialogFragment = ProjectsPickerDialogFragment.newInstance(mAreaId, mAreaName, mProjectId);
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
        // Any context picker already shown under the same tag is removed in the same transaction,
        // so a second tap cannot stack two pickers. The transaction is added to the back stack and
        // committed by show.
        ContextsPickerDialogFragment prev = (ContextsPickerDialogFragment) fm.findFragmentByTag("fragment_edit_contexts");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ContextsPickerDialogFragment contextsPickerDialogFragment = ContextsPickerDialogFragment.newInstance(mSelectedContexts);
        contextsPickerDialogFragment.setCallback(this);
        contextsPickerDialogFragment.show(ft, "fragment_edit_contexts");
    }

    private void showDatePickerDialog() {
        DueDatePickerDialogFragment newFragment = DueDatePickerDialogFragment.newInstance(
                mDueDate, mRecurrenceEvery, mRecurrenceUnit);
        newFragment.setCallback(this);
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    private void showWebComments() {
        // Does nothing when the loaded row had no comments, because that row's label text is then
        // empty.
        if (hasComments) {
            Intent intent = new Intent(getActivity(), CommentsDetailActivity.class);
            intent.setData(mActionUri);
            startActivity(intent);
        }
    }

    @Override
    public boolean onAreaSelected(int areaId, String areaName) {
        if (mAreaId != areaId) {
            mAreaId = areaId;
            mAreaName = areaName;
            // A new area resets the project to id 1 and clears its name, so the project chosen
            // under the old area is not kept. Choosing the same area again changes nothing.
            mProjectId = 1;
            mProjectName = null;
            refresUiWithClassAttributes(false);
            dirty = true;
        }
        return true;
    }

    @Override
    public boolean onProjectSelected(int projectId, String projectName) {
        // Only a real change marks the form dirty. Every picker callback returns true whether or
        // not anything changed.
        if (mProjectId != projectId) {
            mProjectId = projectId;
            mProjectName = projectName;
            refresUiWithClassAttributes(false);
            dirty = true;
        }
        return true; 
    }

    @Override
    public boolean onUserSelected(int delegatedUserId, String delegatedUserName) {
        if (delegatedUserId != mDelegatedUserId) {
             mDelegatedUserId = delegatedUserId;
             mDelegatedUserName = delegatedUserName;
             refresUiWithClassAttributes(false);
             dirty = true;
        }
        return true;
    }

    @Override
    public boolean onContextSelected(List<IdNamePairValue> selectedContexts) {
        if (selectionChange(selectedContexts, mSelectedContexts)) {
            mSelectedContexts = (ArrayList<IdNamePairValue>) selectedContexts;
            mActionContextsAdapter.clear();
            for (IdNamePairValue context : mSelectedContexts)
                mActionContextsAdapter.add(context);
            refresUiWithClassAttributes(false);
            dirty = true;
            return true;
        }
        return true;
    }

    /**
     * Compares the two lists as sets of elements, using the elements' equals, so order does not
     * matter: [A,B] against [B,A] is no change. Lists that differ only in how often elements
     * repeat, such as [A,A,B] and [A,B,B], also count as unchanged.
     */
    private boolean selectionChange(List<IdNamePairValue> remoteSelection, List<IdNamePairValue> localSelection) {
        return remoteSelection.size() != localSelection.size()
                || !remoteSelection.containsAll(localSelection)
                || !localSelection.containsAll(remoteSelection);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action is consumed. For other actions it returns false so the EditText
        // keeps its default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            mTitle = mActionDetailContent.getText().toString();
            dirty = true;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard after Done leaves the new title visible in the form.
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
        dirty = true;
        refresUiWithClassAttributes(false);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Views with ids that have no case here are ignored.
        switch (v.getId()) {
            case R.id.action_detail_delete:
                deleteAction();
                break;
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

    /**
     * The column indices below must match the positions in PROJECTION; for example, TITLE 0 reads
     * "action_title" and USER_NAME 11 reads "user_name".
     */
    private interface ActionDetailsQuery {

		/**
		 * The two query tokens must differ, because onCreateLoader and onLoadFinished pick the
		 * query by token alone.
		 */
		int _TOKEN = 0x4;
		String[] PROJECTION = { "action_title",
				"action_focus",
				"action_completed",
				"action_duedate",
				"action_area_id",
				"action_container_id",
				"action_delegate_user_id",
				"action_has_comments",
				"action_has_evernote",
				"project_name",
				"area_name",
				"user_name",
                "action_recurring_unit",
                "action_recurring_every",};

		int TITLE = 0;
		int FOCUS = 1;
		int COMPLETE = 2;
		int DUEDATE = 3;
		int AREA_ID = 4;
		int CONTAINER_ID = 5;
		int DELEGATE_ID = 6;
		int HAS_COMMENTS = 7;
		int HAS_EVERNOTE = 8;
		int PROJECT_NAME = 9;
		int AREA_NAME = 10;
		int USER_NAME = 11;
        int ACTION_RECURRING_UNIT = 12;
        int ACTION_RECURRING_EVERY = 13;
	}

    private interface ActionContextsDetailsQuery {

        int _TOKEN = 3241324;
        /**
         * TITLE reads the "context_name" column, and that name is what the grid shows for each
         * context.
         */
        String[] PROJECTION = { "_id",
                "context_name",
                };

        int _ID = 0;
        int TITLE = 1;
    }
}
