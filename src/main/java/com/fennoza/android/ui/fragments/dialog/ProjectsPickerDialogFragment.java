/*
 * Shows a dialog listing projects read through a CursorLoader from the projects content URI,
 * limited to the row with _id 1 plus the rows of the area passed to newInstance, and ordered by
 * project_position. The area id, area name and current container id travel as fragment arguments
 * and are read in onCreate. Views are bound in onViewCreated, then onActivityCreated builds the
 * adapter and starts the loader, so that order is required. A content observer held from onAttach
 * to onDetach forces a reload when projects change, which is how a project created in the editor
 * area shows up. Tapping a row sends its id and name to the listener and dismisses; the
 * new-project button swaps the list for a text field and a cancel/create bar.
 */
package com.fennoza.android.ui.fragments.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;

/**
 * Dialog that lists the projects of an area and lets the user pick one or create a new one.
 */
public class ProjectsPickerDialogFragment extends DialogFragment implements
        TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private ListView mListView;
    private EditText mNewProjectEditText;
    private CursorAdapter mAdapter;
    private int areaId;
    /**
     * Id of the row shown as ticked: any row whose _id equals it gets a checked box. Starts from
     * the argument and is replaced by the id of a newly created project.
     */
    private int conteinerId;
    private String areaName;
    /**
     * Starts as the no-op listener so onItemClick can call it even when no listener was set;
     * onDetach puts the no-op back.
     */
    private OnSelectionProjectListener mCallbacks = sDummyCallbacks;
    private LinearLayout mButtonBar;
    private TextView mDialogTitle;
    private Button mNewProjectButton;
    private Button mCancelBtn;
    private Button mCreateBtn;

    /**
     * @param callbacks The callback that will run.
     */
    public void setOnSelectionProjectListener(final OnSelectionProjectListener callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The Handler ties delivery to the thread that builds the fragment. On a change it forces the
     * projects loader to reload; getLoader returns null before initLoader has run, hence the
     * check.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Loader<Cursor> loader = getLoaderManager().getLoader(ProjectQuery._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    private interface ProjectQuery {

        /**
         * Loader id passed to initLoader and matched in onLoadFinished to tell this query's cursor
         * from any other.
         */
        int _TOKEN = 31241242;

        String[] PROJECTION = {
                "_id",
                "project_name",
                "area_id",
        };

        /**
         * Column indexes into PROJECTION; they must follow its order, so reordering PROJECTION
         * means updating these.
         */
        int _ID = 0;
        int PROJECT_NAME = 1;
    }

    /**
     * Arguments go in a Bundle so they are restored with the fragment and read back in onCreate.
     */
    public static ProjectsPickerDialogFragment newInstance(int areaId, String areaName,
            int conteinerId) {
        ProjectsPickerDialogFragment f = new ProjectsPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("areaId", areaId);
        args.putString("areaName", areaName);
        args.putInt("conteinerId", conteinerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        areaId = getArguments().getInt("areaId");
        conteinerId = getArguments().getInt("conteinerId");
        areaName = getArguments().getString("areaName");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so mListView is already bound. The adapter starts with no
        // cursor and receives one when the loader delivers.
        super.onActivityCreated(savedInstanceState);
        // Reset the cursor adapter
        mAdapter = null;

        // set up the adapter
        mAdapter = new ProjectSelectorCursorAdapter(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Initialize the projects loader
        getLoaderManager().initLoader(ProjectQuery._TOKEN, null, this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listprojects);

        mButtonBar = (LinearLayout) view
                .findViewById(R.id.button_bar);

        mDialogTitle = (TextView) view
                .findViewById(R.id.dialog_user_selector_title);

        mCancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditorArea();
            }
        });

        mCreateBtn = (Button) view.findViewById(R.id.ok_btn);
        mCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an empty field createProject returns the current conteinerId unchanged, so
                // an empty submit just closes the editor area.
                conteinerId = createProject(mNewProjectEditText.getText().toString
                        ());
                hideEditorArea();
            }
        });


        mDialogTitle = (TextView) view
                .findViewById(R.id.dialog_project_selector_title);
        mDialogTitle.append(areaName);

        mNewProjectEditText = (EditText) view.findViewById(R.id.edit_new_project);
        mNewProjectEditText.setOnEditorActionListener(this);

        mNewProjectButton = (Button) view.findViewById(R.id.new_project_button);
        mNewProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditorArea();
            }
        });

    }

    /**
     * Hides the list and new-project button, shows the field and button bar, titles the dialog for
     * creation, forces the soft keyboard open and focuses the field.
     */
    private void showEditorArea() {
        mListView.setVisibility(View.GONE);
        mNewProjectEditText.setVisibility(View.VISIBLE);
        mButtonBar.setVisibility(View.VISIBLE);
        mNewProjectButton.setVisibility(View.GONE);
        mDialogTitle.setText(getResources().getString(R.string.dialog_project_new_title_text));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(mNewProjectEditText.getWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
        mNewProjectEditText.requestFocus();
    }

    /**
     * Clears the field first so a reopened editor starts empty. notifyDataSetChanged rebinds the
     * rows so the ticked checkbox follows a conteinerId changed by a create; the null check covers
     * a call before onActivityCreated built the adapter.
     */
    private void hideEditorArea() {
        mNewProjectEditText.getText().clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mListView.setVisibility(View.VISIBLE);
        mNewProjectEditText.setVisibility(View.GONE);
        mButtonBar.setVisibility(View.GONE);
        mNewProjectButton.setVisibility(View.VISIBLE);
        mDialogTitle.setText(getResources().getString(R.string.dialog_project_selector_title_text));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNewProjectEditText.getWindowToken(), 0);
    }


    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the teardown of the dialog
        // with its view from running the fragment's dismiss handling.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Passing true also reports changes on URIs below the projects URI, not only on that exact
        // URI.
        activity.getContentResolver().registerContentObserver(FennozaContract.Projects.CONTENT_URI, true, mObserver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {

        // Inflates the layout, then adjusts the dialog window: requestFeature must come before the
        // window content is shown, and the transparent background leaves only the layout's own
        // drawing visible.
        final View view = inflater.inflate(R.layout.dialog_projects_selector_fragment, container);
        getDialog().getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }


    /**
     * Null or empty names insert nothing and return the current conteinerId; a name of only spaces
     * is not empty and is inserted. Otherwise a row is inserted with _dirty "1", the name and
     * areaId, and the returned id is derived from the new row's URI by the contract helper.
     */
    private int createProject(String projectName) {
        if (projectName == null || projectName.isEmpty()) {
            return conteinerId;
        }
        final ContentValues contentValue = new ContentValues();
        contentValue.put("_dirty", "1");
        contentValue.put("project_name", projectName);
        contentValue.put("area_id", areaId);
        final Uri newProject = getActivity().getContentResolver()
                .insert(FennozaContract.Projects.CONTENT_URI, contentValue);
        return FennozaContract.Projects.getContainerId(newProject);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME done action creates the project; returning true consumes it, while false
        // leaves any other action to the default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            conteinerId = createProject(mNewProjectEditText.getText().toString());
            hideEditorArea();
            return true;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selection args bind "1" to _id and areaId to area_id: with areaId 7 the list holds
        // project 1 plus every project of area 7, sorted by project_position.
        return new CursorLoader(getActivity(),
                FennozaContract.Projects.CONTENT_URI,
                ProjectQuery.PROJECTION,
                "(_id == ? OR area_id == ? )  ",
                new String[]{"1", String.valueOf(areaId)},
                "project_position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A load can finish after the fragment left its activity; the views are then not updated.
        if (getActivity() == null) {
            return;
        }

        if (loader.getId() == ProjectQuery._TOKEN) {
            // changeCursor closes the adapter's previous cursor; a cursor from any other loader id
            // is closed here instead.
            mAdapter.changeCursor(cursor);
        } else {
            cursor.close();
        }

        mListView.invalidate();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // swapCursor drops the reference without closing it, since the loader owns and closes its
        // cursor.
        mAdapter.swapCursor(null);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so no reload is forced once the fragment is
        // detached.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onItemClick(AdapterView<?> listview, View v, int position, long id) {

        // getItem returns the adapter's cursor already moved to the clicked position.
        Cursor c = (Cursor) mAdapter.getItem(position);

        int projectId = c.getInt(ProjectQuery._ID);
        String projectname = c.getString(ProjectQuery.PROJECT_NAME);
        mCallbacks.onProjectSelected(projectId, projectname);
        dismiss();
    }

    /**
     * Built with no cursor and auto-requery off, so rows come only from the cursors the loader
     * hands in.
     */
    private class ProjectSelectorCursorAdapter extends CursorAdapter {

        public ProjectSelectorCursorAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_picker_selector, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(
                    R.id.picker_selector_title)).setText(
                    cursor.getString(ProjectQuery.PROJECT_NAME));

            CheckBox focusCheck = (CheckBox) view.findViewById(R.id.picker_selector_ck);
            // Example: with conteinerId 5 only the row whose _id is 5 is checked; every other row
            // is explicitly unchecked, which matters because row views are recycled.
            focusCheck.setChecked((cursor.getInt(ProjectQuery._ID) == conteinerId) ? true : false);
        }

    }

    /**
     * A callback interface that is notified by {@link ProjectsPickerDialogFragment}
     * when a project item is selected.
     */
    public interface OnSelectionProjectListener {
        /**
         *
         * @param projectId  Id of the project chosen by the user
         * @param projectName Name of the project chosen by the user
         */
        boolean onProjectSelected(int projectId, String projectName);
    }

    /**
     * A dummy implementation of the {@link OnSelectionProjectListener} interface that does not do
     * anything. Used when no listener is set or after the fragment is detached.
     */
    private static OnSelectionProjectListener sDummyCallbacks = new OnSelectionProjectListener() {
        @Override
        public boolean onProjectSelected(int projectId, String projectName) {
            return true;
        }
    };

}
