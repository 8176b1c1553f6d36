/*
 * Shows every context from the content provider below a synthetic first row with id 0 labelled All
 * Contexts, lets the user choose contexts to filter by, and hands the chosen id/name pairs to a
 * Callbacks listener on OK. An empty selectedContexts stands for the All row: isChecked reports id
 * 0 as ticked exactly when the list is empty, and tapping that row clears the list. A CursorLoader
 * feeds a CursorAdapter whose rows take their tick from selectedContexts, and a ContentObserver
 * held between attach and detach forces a reload when contexts change.
 */
package com.fennoza.android.ui.fragments.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;

import java.util.ArrayList;
import java.util.List;

public class ContextsPickerFilterDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private ListView mListView;
    private Button mCreateBtn;
    private Button mCancelBtn;
    /**
     * Do-nothing default so OK can always call it; restored in onDetach.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private CursorAdapter mAdapter;

    /**
     * Working selection, saved across recreation; when empty, the All row is shown ticked.
     */
    private ArrayList<IdNamePairValue> selectedContexts;

    public void setCallback(Callbacks callback) {
        mCallbacks = callback;
    }

    /**
     * Uses the "selectedContexts" key shared with onCreate and onSaveInstanceState.
     */
    public static ContextsPickerFilterDialogFragment newInstance(ArrayList<IdNamePairValue> selectedContexts) {
        ContextsPickerFilterDialogFragment f = new ContextsPickerFilterDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("selectedContexts", selectedContexts);
        f.setArguments(args);

        return f;
    }

    /**
     * Reads the saved state when present, else the arguments, and works on a shallow clone so
     * toggles don't edit the list held in that bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection unchecked
        selectedContexts = (ArrayList<IdNamePairValue>) (savedInstanceState != null ? savedInstanceState : getArguments()).getParcelableArrayList("selectedContexts").clone();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selectedContexts", selectedContexts);
    }

    /**
     * mListView is set by onViewCreated, which runs first; the adapter has no cursor until
     * onLoadFinished.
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

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listcontexts);

        mCancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without reporting anything to mCallbacks.
                dismiss();
            }
        });

        mCreateBtn = (Button) view.findViewById(R.id.ok_btn);
        mCreateBtn.setText(R.string.ok);
        mCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Passes the working list itself; an empty list here is what this dialog shows
                    // as the All Contexts choice.
                    mCallbacks.onContextSelected(selectedContexts);
                    dismiss();
            }
        });
    }

    /**
     * _ID and CONTEXT_NAME index PROJECTION and also match the MatrixCursor columns built in
     * onLoadFinished; _TOKEN is the loader id.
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

            // Row id 0 is the All row, which isChecked handles separately from the scan.
            int contextid = cursor.getInt(ContexstQuery._ID);
            focusCheck.setChecked(ContextsPickerFilterDialogFragment.this.isChecked(contextid));
        }
    }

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
     * Paired with unregisterContentObserver in onDetach; true also matches URIs below the contexts
     * URI.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getContentResolver().registerContentObserver(FennozaContract.Contexts.CONTENT_URI, true, mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_contexts_filter_fragment, container);
        // Window features must be requested before DialogFragment gives the dialog its content,
        // which happens after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    /**
     * Rows sorted by context_position; the All row is added on top of this result in
     * onLoadFinished, not by the query.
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
        if (getActivity() != null) {
            if (cursorLoader.getId() == ContexstQuery._TOKEN) {
                // Prepend an "All Contexts" row with id 0
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                       "_id",
                       "context_name"
                });
                matrixCursor.addRow(new Object[]{ 0, "All Contexts"});
                // MergeCursor walks its cursors in order, so the All row sits at position 0 and
                // the loaded rows follow from position 1.
                Cursor[] cursors = new Cursor[] {matrixCursor, cursor};
                Cursor extendedCursor = new MergeCursor(cursors);
                // changeCursor closes the previously shown merged cursor.
                mAdapter.changeCursor(extendedCursor);
            } else {
                cursor.close();
            }
            mListView.invalidate();
        }
    }

    /**
     * swapCursor leaves the old cursor open for the loader to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Forces the started loader to re-query when contexts change; does nothing if it was never
     * started.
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
     * Stops observing and drops the listener so a later OK cannot reach a detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        mCallbacks = sDummyCallbacks;
    }

    /**
     * getItem positions the merged cursor on the clicked row. Tapping All (id 0) empties the
     * selection; any other row toggles its id. From [3], tapping All gives [] with All ticked;
     * tapping id 3 then gives [3], which unticks All; tapping it again returns to [] and reticks
     * All.
     */
    @Override
    public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);

        int contextid = cursor.getInt(ContexstQuery._ID);
        String contextname = cursor.getString(ContexstQuery.CONTEXT_NAME);

        if (contextid == 0) {
            selectedContexts.clear();
        } else {
            if (isChecked(contextid)) {
                remove(contextid);
            } else {
                selectedContexts.add(new IdNamePairValue(contextid, contextname));
            }
        }


        // Rebinds visible rows so both the All row and the tapped row redraw their ticks.
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Drops the first entry with this id; nothing happens if it is absent.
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
     * Id 0 counts as ticked only when nothing is selected; any other id is found by a linear scan
     * of selectedContexts.
     */
    public boolean isChecked(int contextid) {
        boolean isChecked = false;

        if (contextid == 0 && selectedContexts.isEmpty()) {
            isChecked = true;
        } else {
            for (IdNamePairValue idNamePairValue : selectedContexts) {
                if ((idNamePairValue.getId() == contextid)) {
                    isChecked = true;
                    break;
                }
            }
        }
        return isChecked;
    }

    public interface Callbacks {
        boolean onContextSelected(List<IdNamePairValue> selectedContexts);
    }


}
