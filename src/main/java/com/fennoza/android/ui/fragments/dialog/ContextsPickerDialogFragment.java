/*
 * Shows a dialog that lists every context row from the content provider with a checkbox, lets the
 * user tick several, and hands the ticked id/name pairs to a Callbacks listener when OK is
 * pressed. A CursorLoader fills a CursorAdapter whose rows take their checked state from
 * selectedContexts, so that list holds the selection and is carried across recreation in the
 * instance state bundle. While an inline editor is shown, the same two buttons change meaning, and
 * OK inserts a new context and adds it to the selection. A ContentObserver registered between
 * attach and detach forces the loader to reload after changes under the contexts URI, including
 * the dialog's own inserts.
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;

import java.util.ArrayList;
import java.util.List;

public class ContextsPickerDialogFragment extends DialogFragment implements
        TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener{

    private ListView mListView;
    private LinearLayout mButtonBar;
    private EditText mNewContextEditText;
    private Button mNewContextButton;
    private Button mCreateBtn;
    private Button mCancelBtn;
    private TextView mDialogTitle;
    /**
     * Starts as the do-nothing sDummyCallbacks so OK can call it unconditionally; setCallback
     * replaces it and onDetach restores the default.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private CursorAdapter mAdapter;

    /**
     * Ids and names currently ticked; bindView, onItemClick, createContext and the OK button all
     * read or change this list, and it is what onSaveInstanceState stores.
     */
    private ArrayList<IdNamePairValue> selectedContexts;

    /**
     * True while the new-context editor replaces the list; decides what Cancel and OK do.
     */
    private boolean isEditorVisible = false;

    public void setCallback(Callbacks callback) {
        mCallbacks = callback;
    }

    /**
     * Stores the initial selection under the same "selectedContexts" key that onCreate and
     * onSaveInstanceState use, so a recreated instance finds it in either bundle.
     */
    public static ContextsPickerDialogFragment newInstance(ArrayList<IdNamePairValue> selectedContexts) {
        ContextsPickerDialogFragment f = new ContextsPickerDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("selectedContexts", selectedContexts);
        f.setArguments(args);

        return f;
    }

    /**
     * Prefers the saved state over the arguments so ticks made before recreation are kept; the
     * list is cloned (a shallow copy) so toggling edits this fragment's own list rather than the
     * one held in the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().containsKey("selectedContexts");
        //noinspection unchecked
        selectedContexts = (ArrayList<IdNamePairValue>) (savedInstanceState != null ? savedInstanceState : getArguments()).getParcelableArrayList("selectedContexts").clone();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selectedContexts", selectedContexts);
    }

    /**
     * Runs after onViewCreated, so mListView is already set; the adapter starts with no cursor and
     * gets one in onLoadFinished once the query started by initLoader completes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = null;
        mAdapter = new ContextSelectorCursorAdapter(getActivity());
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        getLoaderManager().initLoader(ContexstQuery._TOKEN, null, this);
    }

    /**
     * Looks up views from the inflated layout and wires the buttons; the IME action listener for
     * the editor is this fragment itself, through onEditorAction.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listcontexts);
        mButtonBar = (LinearLayout) view.findViewById(R.id.button_bar);
        mDialogTitle = (TextView) view.findViewById(R.id.dialog_contexts_selector_title);

        mCancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the editor is open, Cancel only returns to the list and discards the typed
                // text; otherwise it closes the dialog without notifying mCallbacks.
                if (isEditorVisible) {
                    hideEditorArea();
                } else {
                    dismiss();
                }
            }
        });

        mCreateBtn = (Button) view.findViewById(R.id.ok_btn);
        mCreateBtn.setText(R.string.ok);
        mCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditorVisible) {
                    // The name must be read before hideEditorArea, which clears the field; the
                    // dialog stays open afterwards so the user can keep ticking.
                    createContext(mNewContextEditText.getText().toString());
                    hideEditorArea();
                } else {
                    // Hands over the working list itself, not a copy; the callback's return value
                    // is ignored.
                    mCallbacks.onContextSelected(selectedContexts);
                    dismiss();
                }
            }
        });

        mNewContextEditText = (EditText) view.findViewById(R.id.edit_new_context);
        mNewContextEditText.setOnEditorActionListener(this);

        mNewContextButton = (Button) view.findViewById(R.id.new_context_button);
        mNewContextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditorArea();
            }
        });

    }

    /**
     * Column layout for the loader's query: _ID and CONTEXT_NAME are indexes into PROJECTION and
     * must stay in step with it. _TOKEN is the loader id checked in onLoadFinished and looked up
     * by mObserver.
     */
    private interface ContexstQuery
    {
        int _TOKEN = 31283438;
        String[] PROJECTION = {"_id",
                "context_name"
        };
        int _ID = 0;
        int CONTEXT_NAME = 1;

    }

    /**
     * Switches to editor mode: hides the list and the New button, shows the text field and button
     * bar, retitles the dialog, forces the soft keyboard open and relabels OK as Create.
     */
    private void showEditorArea() {
        mListView.setVisibility(View.GONE);
        mNewContextEditText.setVisibility(View.VISIBLE);
        mButtonBar.setVisibility(View.VISIBLE);
        mNewContextButton.setVisibility(View.GONE);
        mDialogTitle.setText(getResources().getString(R.string.dialog_context_new_title_text));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow (mNewContextEditText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        mNewContextEditText.requestFocus();
        mCreateBtn.setText(R.string.create);
        isEditorVisible = true;
    }

    /**
     * Returns to list mode by reversing showEditorArea, except that the button bar is left
     * visible. Clearing the text means the next showEditorArea starts empty; notifyDataSetChanged
     * rebinds rows so a context just added to selectedContexts can show as ticked.
     */
    private void hideEditorArea() {
        mNewContextEditText.getText().clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mListView.setVisibility(View.VISIBLE);
        mNewContextEditText.setVisibility(View.GONE);
        mNewContextButton.setVisibility(View.VISIBLE);
        mDialogTitle.setText(getResources().getString(R.string.dialog_contexts_selector_title_text));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (mNewContextEditText.getWindowToken(), 0);
        mCreateBtn.setText(R.string.ok);
        isEditorVisible = false;
    }

    /**
     * Built with no cursor and no auto-requery; cursors arrive through changeCursor in
     * onLoadFinished.
     */
    private class ContextSelectorCursorAdapter extends CursorAdapter {
        public ContextSelectorCursorAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return getActivity().getLayoutInflater().inflate(R.layout.dialog_picker_selector, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView)view.findViewById(R.id.picker_selector_title)).setText(cursor.getString(ContexstQuery.CONTEXT_NAME));

            CheckBox focusCheck = (CheckBox)view.findViewById(R.id.picker_selector_ck);

            // The tick is recomputed on every bind from selectedContexts, so a recycled row view
            // never keeps the checked state of the row it showed before.
            int contextid = cursor.getInt(ContexstQuery._ID);
            focusCheck.setChecked(ContextsPickerDialogFragment.this.isChecked(contextid));
        }
    }

    /**
     * Placeholder listener used before setCallback and after onDetach; it ignores the list it is
     * given.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public boolean onContextSelected(List<IdNamePairValue> selectedContexts) {
            return true;
        }
    };


    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is recreated
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        
        super.onDestroyView();
    }

    /**
     * Paired with the unregister in onDetach; passing true also reports changes to URIs below the
     * contexts URI.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getContentResolver().registerContentObserver(FennozaContract.Contexts.CONTENT_URI, true, mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_contexts_selector_fragment, container);
        // Window features must be requested before the dialog gets its content, which
        // DialogFragment sets after this method returns; the transparent drawable replaces the
        // window's default background.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    /**
     * Treats the keyboard's Done action like pressing Create; other actions return false so their
     * default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            createContext(mNewContextEditText.getText().toString());
            hideEditorArea();
            handled = true;
        }
        return handled;
    }

    /**
     * Skips null and empty names, though a name made only of spaces still passes. The row is
     * inserted with _dirty set to "1"; the id parsed from the returned URI is added to the
     * selection, and the list refreshes once mObserver sees the insert.
     */
    private void createContext(String contextName) {
        if (contextName != null && !contextName.isEmpty()) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("_dirty","1");
            contentValue.put("context_name", contextName);

            Uri newContext = getActivity().getContentResolver().insert(FennozaContract.Contexts.CONTENT_URI, contentValue);
            int contextId = FennozaContract.Contexts.getId(newContext);
            selectedContexts.add(new IdNamePairValue(contextId, contextName));
        }
    }

    /**
     * The only loader this fragment starts; rows come ordered by context_position ascending and
     * carry just the two PROJECTION columns.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(getActivity(),
                FennozaContract.Contexts.CONTENT_URI,
                ContexstQuery.PROJECTION,
                null,
                null,
                "context_position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Ignores results that arrive after the fragment has lost its activity. changeCursor
        // closes the previous cursor; a result from any other loader id is closed without being
        // shown.
        if (getActivity() != null) {
            if (cursorLoader.getId() == ContexstQuery._TOKEN) {
                mAdapter.changeCursor(cursor);
            } else {
                cursor.close();
            }
            mListView.invalidate();
        }
    }

    /**
     * swapCursor, unlike changeCursor, leaves the old cursor open, because the loader that
     * produced it is responsible for closing it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Callbacks run on the Handler created along with the fragment, on the thread that constructed
     * it; forceLoad makes the loader re-query and deliver a fresh cursor to onLoadFinished. Does
     * nothing if the loader has not been started.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Loader<Cursor> loader = getLoaderManager().getLoader(ContexstQuery._TOKEN);

            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * Stops observing and drops the listener so a later OK press cannot reach an activity that is
     * gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        mCallbacks = sDummyCallbacks;
    }

    /**
     * getItem moves the adapter's cursor to the clicked row, so the reads below come from that
     * row. A click toggles membership: with selection [2, 5], clicking id 5 leaves [2] and
     * clicking id 7 gives [2, 7]. notifyDataSetInvalidated then rebinds visible rows so their
     * checkboxes match.
     */
    @Override
    public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);

        int contextid = cursor.getInt(ContexstQuery._ID);
        String contextname = cursor.getString(ContexstQuery.CONTEXT_NAME);

        if (isChecked(contextid)) {
            remove(contextid);
        } else {
            selectedContexts.add(new IdNamePairValue(contextid, contextname));
        }
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Removes only the first entry with a matching id; does nothing when the id is absent.
     */
    private void remove(int contextid) {
        IdNamePairValue itemToRemove = null;
        for (IdNamePairValue idNamePairValue : selectedContexts) {
            if (idNamePairValue.getId() == contextid) {
                itemToRemove = idNamePairValue;
                break;
            }
        }
        if (itemToRemove != null) {
            selectedContexts.remove(itemToRemove);
        }
    }

    /**
     * Linear scan by id only; names are not compared, so a context whose name changed stays
     * ticked.
     */
    public boolean isChecked(int contextid) {
        boolean isChecked = false;

        for (IdNamePairValue idNamePairValue : selectedContexts) {
            if ((idNamePairValue.getId() == contextid)) {
                isChecked = true;
                break;
            }
        }
        return isChecked;
    }

    public interface Callbacks {
        boolean onContextSelected(List<IdNamePairValue> selectedContexts);
    }


}
