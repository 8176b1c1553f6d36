/*
 * Shows a dialog listing areas from the Areas content provider and marks the one whose id matches
 * areaiId as activated and checked. newInstance puts the starting id in the arguments, and
 * onCreate reads it back. Tapping a row passes its id and name to the Callbacks and dismisses the
 * dialog. The new-area button swaps the list for a text field and a button bar. OK or the IME Done
 * action inserts a dirty-flagged area, stores its id in areaiId and swaps the list back. A
 * ContentObserver registered in onAttach and removed in onDetach forces the CursorLoader to reload
 * whenever the areas change, so a newly inserted area appears in the list.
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
import android.provider.BaseColumns;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract.Areas;
import com.fennoza.android.utils.UIUtils;

/**
 * simple picker fragment
 */
public class AreasPickerDialogFragment extends DialogFragment implements
		TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {
	/**
	 * Shared key between initLoader, the observer's loader lookup and the id check in
	 * onLoadFinished.
	 */
	private static final int LOADER_ID = 31283438;

	private CursorAdapter mAdapter;

	private ListView mListView;

	private LinearLayout mButtonBar;

	private TextView mDialogTitle;

	private Button mCancelBtn;

	private Button mCreateBtn;

	private EditText mNewareaEditText;

	private Button mNewareaButton;

	// new instance parameter
	private int areaiId;

	/**
	 * The boolean result is ignored by onItemClick, which dismisses either way.
	 */
	public static interface Callbacks {
		public boolean onAreaSelected(int areaId, String areaName);
	}

	/**
	 * Starts as the no-op instance, so onItemClick has a target even if setCallback is never
	 * called; onDetach restores it.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The loader exists only after initLoader in onActivityCreated, so a change reported before
	 * then is skipped by the null check.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	};

	public void setCallback(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	// new instance
	public static AreasPickerDialogFragment newInstance(int areaId) {
		// The id is kept in the arguments Bundle rather than a field, so it survives the fragment
		// being recreated; onCreate copies it into areaiId.
		final AreasPickerDialogFragment areaFragment = new AreasPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("areaId", areaId);
		areaFragment.setArguments(args);
		return areaFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		areaiId = args.getInt("areaId");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mAdapter != null) {
			mAdapter = null;
		}
		mAdapter = new AreaSelectorCursorAdapter(getActivity());
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, instead of querying again.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onViewCreated runs before onActivityCreated, so mListView is already set when the
		// adapter is attached there.
		mListView = (ListView) view.findViewById(R.id.listareas);

		mButtonBar = (LinearLayout) view.findViewById(R.id.button_bar);

		mDialogTitle = (TextView) view
				.findViewById(R.id.dialog_area_selector_title);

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
				// With an empty field, createArea returns the current areaiId, so the selection
				// stays unchanged.
				areaiId = createArea(mNewareaEditText.getText().toString());
				hideEditorArea();
			}

		});

		mNewareaEditText = (EditText) view.findViewById(R.id.edit_new_area);
		mNewareaEditText.setOnEditorActionListener(this);

		mNewareaButton = (Button) view.findViewById(R.id.new_area_button);
		mNewareaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditorArea();
			}
		});
	}

	private void showEditorArea() {
		mListView.setVisibility(View.GONE);
		mNewareaEditText.setVisibility(View.VISIBLE);

		mButtonBar.setVisibility(View.VISIBLE);

		mNewareaButton.setVisibility(View.GONE);

		mDialogTitle.setText(getResources().getString(
				R.string.dialog_area_new_title_text));

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is forced open, because the field has just become visible and would
		// not show it by itself.
		imm.toggleSoftInputFromWindow(mNewareaEditText.getWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
		mNewareaEditText.requestFocus();
	}

	private void hideEditorArea() {
		// Clearing the text means the next open starts empty; notifyDataSetChanged rebinds the
		// rows so the check mark follows a changed areaiId before the observer's reload arrives.
		mNewareaEditText.getText().clear();
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		mListView.setVisibility(View.VISIBLE);
		mNewareaEditText.setVisibility(View.GONE);
		
		mButtonBar.setVisibility(View.GONE);
		
		mNewareaButton.setVisibility(View.VISIBLE);
		
		mDialogTitle.setText(getResources().getString(
				R.string.dialog_area_selector_title_text));

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNewareaEditText.getWindowToken(), 0);
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message stops the dialog's teardown on
		// view destruction from dismissing the fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// notifyForDescendants is true, so a change to any URI under Areas.CONTENT_URI also
		// triggers a reload.
		activity.getContentResolver().registerContentObserver(
				Areas.CONTENT_URI, true, mObserver);
	}

	// override in order to see custom layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The feature request must come before the dialog's content is set, which DialogFragment
		// does after onCreateView returns.
		View view = inflater.inflate(R.layout.dialog_areas_selector_fragment,
				container);
		// remove the dialog's title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// transparent dialog background
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only Done is consumed; other actions return false so the default handling still runs.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			areaiId = createArea(mNewareaEditText.getText().toString());
			hideEditorArea();
			handled = true;
		}
		return handled;
	}
	
	private int createArea(String areaName) {
		int areaId;
		// Example: "" inserts nothing and returns the current areaiId; "Garden" inserts a row with
		// area_name "Garden" and _dirty "1", and the id is read from the returned URI by
		// Areas.getAreaId.
		if (areaName != null && !areaName.isEmpty()) {

			ContentValues contentValue = new ContentValues();
			// dirty
			contentValue.put("_dirty", "1");
			contentValue.put("area_name", areaName);
			Uri newarea = getActivity().getContentResolver().insert(
					Areas.CONTENT_URI, contentValue);
			areaId = Areas.getAreaId(newarea);
		} else {
			areaId = areaiId;
		}
		return areaId;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection order must match the AreasQuery indexes, so columns 0 and 1 are _id and
		// area_name; rows are sorted by area_position ascending.
		return new CursorLoader(getActivity(), Areas.CONTENT_URI,
				AreasQuery.PROJECTION, null, null, "area_position ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A result that arrives after the fragment is detached is dropped.
		if (getActivity() == null) {
			return;
		}

		if (loader.getId() == LOADER_ID) {
			// changeCursor closes the adapter's previous cursor.
			mAdapter.changeCursor(cursor);
		} else {
			// release orphaned cursors
			cursor.close();
		}

		mListView.invalidate();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor leaves the old cursor open, because the loader owns it and closes it on
		// reset.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Matches the registration in onAttach, and resets the callbacks so the old host is no
		// longer referenced.
		getActivity().getContentResolver()
				.unregisterContentObserver(mObserver);
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View v, int position,
			long id) {
		// CursorAdapter.getItem returns the shared cursor moved to this row, so it is read at
		// once.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		String title = cursor.getString(AreasQuery.AREA_NAME);
		int areaId = cursor.getInt(AreasQuery._ID);

		mCallbacks.onAreaSelected(areaId, title);
		dismiss();
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public boolean onAreaSelected(int areaId, String areaName) {
			return true;
		}

	};

	/**
	 * Indexes into PROJECTION, used by onItemClick and bindView.
	 */
	private interface AreasQuery {
		int _TOKEN = 31283438;

		String[] PROJECTION = { BaseColumns._ID, "area_name" };

		int _ID = 0;
		int AREA_NAME = 1;

	}

	private class AreaSelectorCursorAdapter extends CursorAdapter {

		public AreaSelectorCursorAdapter(Context context) {
			// No cursor and no auto-requery; the cursor is supplied later by onLoadFinished, and
			// updates come from the observer.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getActivity().getLayoutInflater().inflate(
					R.layout.dialog_picker_selector, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The activated state and the check box both come from the same test against areaiId,
			// so only the current area's row shows as selected.
			UIUtils.setActivatedCompat(view,
					cursor.getInt(AreasQuery._ID) == areaiId);

			final TextView titleView = (TextView) view
					.findViewById(R.id.picker_selector_title);
			titleView.setText(cursor.getString(AreasQuery.AREA_NAME));

			final CheckBox focusCheck = (CheckBox) view
					.findViewById(R.id.picker_selector_ck);
			focusCheck.setChecked(cursor.getInt(AreasQuery._ID) == areaiId);
		}

	}
}
