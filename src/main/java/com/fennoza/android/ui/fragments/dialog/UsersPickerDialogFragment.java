/*
 * Shows a dialog listing every delegated user read through a CursorLoader from the delegated users
 * URI, ordered by user_position, with a synthetic "No delegated" row of id 0 placed first. The
 * current user id arrives as a fragment argument and decides which row's checkbox is ticked; id 0
 * ticks none. Views are bound in onViewCreated before onActivityCreated builds the adapter and
 * starts the loader. A content observer held from onAttach to onDetach forces a reload when users
 * change, so a user added from the editor area appears. Tapping a row sends its id, and its name
 * unless the id is 0, to the callback and dismisses the dialog.
 */
package com.fennoza.android.ui.fragments.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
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
 * Dialog that lists the delegated users and lets the user pick one or create a new one.
 */
public class UsersPickerDialogFragment extends DialogFragment implements TextView
        .OnEditorActionListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private ListView mListView;
    private EditText mNewUserEditText;
    private CursorAdapter mAdapter;
    /**
     * Currently chosen user id, where 0 means no delegated user. Set from the argument and
     * replaced by the id of a newly created user.
     */
    private int userId;
    /**
     * Starts as the no-op callback so onItemClick can call it even when none was set; onDetach
     * puts the no-op back.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private LinearLayout mButtonBar;
    private TextView mDialogTitle;
    private Button mNewUserButton;
    private Button mCancelBtn;
    private Button mCreateBtn;

    /**
     * @param callback The callback that will run.
     */
    public void setCallback(final Callbacks callback) {
        mCallbacks = callback;
    }

    /**
     * On a change to delegated users this forces the loader to reload; getLoader returns null
     * before initLoader has run, hence the check.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Loader<Cursor> loader = getLoaderManager().getLoader(UsersQuery._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    private interface UsersQuery {

        /**
         * Loader id passed to initLoader and matched in onLoadFinished to pick out this query's
         * cursor.
         */
        int _TOKEN = 31283438;

        String[] PROJECTION = {
                "_id",
                "user_name",
        };

        /**
         * These indexes fit both PROJECTION and the columns of the MatrixCursor built in
         * onLoadFinished, since both cursors are read through one adapter.
         */
        int _ID = 0;
        int USER_NAME = 1;
    }

    /**
     * The id goes in the argument Bundle so it survives recreation and is read back in onCreate.
     */
    public static UsersPickerDialogFragment newInstance(int userId) {
        UsersPickerDialogFragment f = new UsersPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getInt("userId");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so mListView is bound. The adapter starts with no cursor and
        // fills when the loader delivers.
        super.onActivityCreated(savedInstanceState);
        // Reset the cursor adapter
        mAdapter = null;

        // set up the adapter
        mAdapter = new UserSelectorCursorAdapter(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Initialize the users loader
        getLoaderManager().initLoader(UsersQuery._TOKEN, null, this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listusers);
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
                // For an empty field createUser returns userId unchanged, so the submit only
                // closes the editor area.
                userId = createUser(mNewUserEditText.getText().toString());
                hideEditorArea();
            }
        });

        mNewUserEditText = (EditText) view.findViewById(R.id.edit_new_user);
        mNewUserEditText.setOnEditorActionListener(this);

        mNewUserButton = (Button) view.findViewById(R.id.new_user_button);
        mNewUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditorArea();
            }
        });

    }

    /**
     * Hides the list and new-user button, shows the field and button bar, retitles the dialog,
     * forces the soft keyboard open and focuses the field.
     */
    private void showEditorArea() {
        mListView.setVisibility(View.GONE);
        mNewUserEditText.setVisibility(View.VISIBLE);
        mButtonBar.setVisibility(View.VISIBLE);
        mNewUserButton.setVisibility(View.GONE);
        mDialogTitle.setText(getResources().getString(R.string.dialog_user_new_title_text));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(mNewUserEditText.getWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
        mNewUserEditText.requestFocus();
    }

    /**
     * Clears the field so a reopened editor starts empty; notifyDataSetChanged rebinds rows so the
     * tick follows a userId changed by a create. The null check covers a call before the adapter
     * exists.
     */
    private void hideEditorArea() {
        mNewUserEditText.getText().clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mListView.setVisibility(View.VISIBLE);
        mNewUserEditText.setVisibility(View.GONE);
        mButtonBar.setVisibility(View.GONE);
        mNewUserButton.setVisibility(View.VISIBLE);
        mDialogTitle.setText(getResources().getString(R.string.dialog_user_selector_title_text));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNewUserEditText.getWindowToken(), 0);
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
        // Passing true also reports changes on URIs below the delegated users URI.
        activity.getContentResolver().registerContentObserver(FennozaContract.DelegatedUsers.CONTENT_URI, true,
                mObserver);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_users_selector_fragment, container);
        getDialog().getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME done action creates a user; returning true consumes it and false leaves
        // other actions to the default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            userId = createUser(mNewUserEditText.getText().toString());
            hideEditorArea();
            return true;
        }
        return false;
    }

    /**
     * Null or empty names insert nothing and return the current userId; a name of only spaces is
     * still inserted. Otherwise a row is inserted with _dirty "1" and the name, and the id is
     * derived from the returned URI by the contract helper.
     */
    private int createUser(String userName) {
        if (userName == null || userName.isEmpty()) {
            return userId;
        }
        final ContentValues contentValue = new ContentValues();
        contentValue.put("_dirty", "1");
        contentValue.put("user_name", userName);
        final Uri newUser = getActivity().getContentResolver()
                .insert(FennozaContract.DelegatedUsers.CONTENT_URI, contentValue);
        return FennozaContract.DelegatedUsers.getId(newUser);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every delegated user is loaded, sorted by user_position.
        return new CursorLoader(getActivity(),
                FennozaContract.DelegatedUsers.CONTENT_URI,
                UsersQuery.PROJECTION,
                null,
                null,
                "user_position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A load can finish after the fragment left its activity; the views are then not updated.
        if (getActivity() == null) {
            return;
        }

        if (loader.getId() == UsersQuery._TOKEN) {
            // Prepend a "no delegated" entry with id 0 to the loaded users
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id",
                    "user_name"});
            matrixCursor.addRow(new Object[]{0, "No delegated"});
            // MergeCursor lists the matrix row first: with three loaded users the adapter sees
            // four rows, position 0 being the id 0 entry.
            Cursor[] cursors = {matrixCursor, cursor};
            Cursor extendedCursor = new MergeCursor(cursors);
            // changeCursor closes the adapter's previous cursor when the new merged one replaces
            // it.
            mAdapter.changeCursor(extendedCursor);
        } else {
            // A cursor from any other loader id is not shown, so it is closed here.
            cursor.close();
        }

        mListView.invalidate();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // swapCursor drops the reference without closing it, since the loader owns its cursor.
        mAdapter.swapCursor(null);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so no reload is forced after detach.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onItemClick(AdapterView<?> listview, View v, int position, long id) {

        Cursor c = (Cursor) mAdapter.getItem(position);

        int newUserId = c.getInt(UsersQuery._ID);
        // Id 0 is the synthetic row, so its name is sent as null: clicking it reports (0, null).
        String userName = (newUserId != 0) ? c.getString(UsersQuery.USER_NAME) : null;
        mCallbacks.onUserSelected(newUserId, userName);
        dismiss();
    }

    /**
     * Built with no cursor and auto-requery off; rows come only from the merged cursor set in
     * onLoadFinished.
     */
    private class UserSelectorCursorAdapter extends CursorAdapter {

        public UserSelectorCursorAdapter(Context context) {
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
                    cursor.getString(UsersQuery.USER_NAME));

            CheckBox focusCheck = (CheckBox) view.findViewById(R.id.picker_selector_ck);
            // The userId != 0 test keeps the synthetic row unticked when nothing is chosen; with
            // userId 4 only the row with _id 4 is checked, and every other row is explicitly
            // unchecked for recycled views.
            focusCheck.setChecked(userId != 0 && (userId == cursor.getInt(UsersQuery._ID)) ? true :
                    false);
        }

    }

    /**
     * A callback interface that is notified by {@link UsersPickerDialogFragment}
     * when a user item is selected.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected
         *
         * @param userId    Id of the user chosen by the user
         * @param userName  Name of the user chosen by the user
         */
        boolean onUserSelected(int userId, String userName);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does not do
     * anything. Used when no callback is set or after the fragment is detached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public boolean onUserSelected(int userId, String userName) {
            // Discards the selection and returns true, so clicks with no callback set go nowhere.
            return true;
        }
    };

}
