/*
 * Binds each row of an action cursor to a list item view, filling in the title, the project, the
 * delegated user, a note indicator, the due date with its overdue styling, a recurrence icon, and
 * completion and focus checkboxes. ActionQuery gives the column list together with the positional
 * indices that bindView reads, so the two must stay in the same order. The adapter starts with no
 * cursor, so no rows appear until one is supplied. Clicking a checkbox reads the row id from the
 * checkbox tag, builds an action URI from it, and passes the new checked state to ActionsHelper.
 */
package com.fennoza.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.ActionsHelper;
import com.fennoza.android.utils.DateParseUtils;

public class ActionsCursorAdapter extends CursorAdapter {
	
	/**
	 * Each index constant must match the position of its column in PROJECTION; for example
	 * USER_NAME = 16 reads "user_name", the seventeenth entry, so inserting a column earlier in
	 * the array shifts every later index.
	 */
	public interface ActionQuery {
        int _TOKEN = 0x1;

        String[] PROJECTION = {
                "_id",
                "action_title",
                "action_completed",
                "action_focus",
                "action_container_id",
                "project_name",
                "action_overdated",
                "action_today",
                "action_duedate",
                "action_position",
                "action_recurring",
                "action_recurring_every",
                "action_recurring_unit",
                "action_has_comments",
                "action_has_evernote",
                "action_is_loaded_evernote",
                "user_name",
                "action_next",
        };

        int _ID = 0;
        int ACTION_TITLE = 1;
        int ACTION_COMPLETED = 2;
        int ACTION_FOCUS = 3;
        int CONTAINER_ID = 4;
        int PROJECT_NAME = 5;
        int OVERDUEDATE = 6;
        int TODAY = 7;
        int ACTION_DUEDATE = 8;
        int ACTION_POSITION = 9;
        int RECURRING = 10;
        int ACTION_RECURRING_EVERY = 11;
        int ACTION_RECURRING_UNIT = 12;
        int HAS_COMMENTS = 13;
        int HAS_EVERNOTE = 14;
        int HAS_LOADED_EVERNOTE = 15;
        int USER_NAME = 16;
    }
	
	/**
	 * Used to inflate rows, to resolve colour resources, and as the context for the ActionsHelper
	 * that each click creates.
	 */
	private Activity mActivity;
	
	public ActionsCursorAdapter(Activity activity) {
		// Passes a null cursor and false for auto-requery, so the adapter shows nothing until a
		// cursor is handed to it.
		super(activity, null, false);
		this.mActivity = activity;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mActivity.getLayoutInflater().inflate( R.layout.list_action_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView)view.findViewById(R.id.textViewActionTitle)).setText(cursor.getString(ActionQuery.ACTION_TITLE));
		
		int containerId = cursor.getInt(ActionQuery.CONTAINER_ID);
		
		// Row views are recycled, so both branches must set the text; without the empty string a
		// reused row would keep the previous row's project name whenever the container id is 1.
		if(containerId == 1)
			((TextView)view.findViewById(R.id.textViewProject)).setText("");
		else
			((TextView)view.findViewById(R.id.textViewProject)).setText(cursor.getString(ActionQuery.PROJECT_NAME));
		
		((TextView)view.findViewById(R.id.textDelegateUser)).setText(cursor.getString(ActionQuery.USER_NAME));
		
		// Adds up the three flags to choose the image level. If each flag is 0 or 1 the level runs
		// from 0 to 3; for example a row with comments and an Evernote link that is not loaded
		// gives 1 + 1 + 0 = 2.
		int noteCount = 0;
		int hasComment = cursor.getInt(ActionQuery.HAS_COMMENTS);
		int hasEvernote = cursor.getInt(ActionQuery.HAS_EVERNOTE);
		int isLoadedEvernote = cursor.getInt(ActionQuery.HAS_LOADED_EVERNOTE);
		noteCount += hasComment;
		noteCount += hasEvernote;
		noteCount += isLoadedEvernote;
		ImageView noteImage = (ImageView)view.findViewById(R.id.note);
		noteImage.setImageLevel(noteCount);
		
		boolean actionCompleted = cursor.getInt(ActionQuery.ACTION_COMPLETED) != 0;
		CheckBox completeCheck = (CheckBox)view.findViewById(R.id.complete_ck);
		// The row id is kept on the checkbox so that the listener can read it back at click time
		// and rebuild the action URI.
		completeCheck.setTag(cursor.getString(ActionQuery._ID));
		completeCheck.setChecked(actionCompleted);
		// A fresh listener is set on every bind and replaces the one left on a recycled view.
		completeCheck.setOnClickListener(createOnCompleteCangeListener(completeCheck));
		
		TextView taskDueDate = (TextView)view.findViewById(R.id.textViewRemainTime);
		String dueDate = cursor.getString(ActionQuery.ACTION_DUEDATE);
		taskDueDate.setText(DateParseUtils.formatToShow(context,dueDate));
		
		ImageView overdueImage = (ImageView)view.findViewById(R.id.overdue);
		CheckBox focusCheck = (CheckBox)view.findViewById(R.id.focus_ck);
		// Completed actions hide the overdue icon (INVISIBLE keeps its space), show the date in
		// black and remove the focus checkbox from the layout (GONE).
		if(actionCompleted) {
			overdueImage.setVisibility(View.INVISIBLE);
			taskDueDate.setTextColor(mActivity.getResources().getColor(android.R.color.black));
			focusCheck.setVisibility(View.GONE);
		}else {
			overdueImage.setVisibility(View.VISIBLE);
			// Starts from the "today" value and forces level 2 whenever the overdue flag is
			// non-zero; for example today = 1 and overdue = 1 gives level 2, a red date and
			// overdue image level 2.
			int dueDateLevel = cursor.getInt(ActionQuery.TODAY);
			if(cursor.getInt(ActionQuery.OVERDUEDATE) != 0)
				dueDateLevel = 2;
			overdueImage.setImageLevel(dueDateLevel);
			taskDueDate.setTextColor(mActivity.getResources().getColor(getDateColor(dueDateLevel)));
			// Focus
			focusCheck.setVisibility(View.VISIBLE);
			// The focus checkbox is visible only in this branch, so its tag, checked state and
			// listener are refreshed only here.
			focusCheck.setTag(cursor.getString(ActionQuery._ID));
			focusCheck.setChecked(cursor.getInt(ActionQuery.ACTION_FOCUS) != 0);
			focusCheck.setOnClickListener(createOnFocusCangeListener(focusCheck));
		}
		
		// Any non-zero recurring value shows the icon; 0 hides it and keeps its space.
		boolean isRecurring = true;
		if( cursor.getInt(ActionQuery.RECURRING) == 0) isRecurring = false;
		ImageView recurring = (ImageView)view.findViewById(R.id.recurring);
		recurring.setVisibility( !isRecurring?View.INVISIBLE:View.VISIBLE);
		
	}
	
	/**
	 * Maps a due-date level to a colour resource id: level 2 gives red, and every other level,
	 * including 0 and 1, gives black.
	 */
	private int getDateColor(int level) {
		int dateColor = android.R.color.black;
		switch(level){
			case 2:
				dateColor = R.color.red;
		}
		return dateColor;
	}
	
	/**
	 * The returned listener reads the tag at click time and passes the state after the toggle to
	 * setActionFocused. Each click creates a new ActionsHelper.
	 */
	private View.OnClickListener createOnFocusCangeListener(final CheckBox checkbutton) {
        return new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
            	ActionsHelper helper = new ActionsHelper(mActivity);
            	Uri actionUri = FennozaContract.Actions.buildUri(checkbutton.getTag().toString());
            	helper.setActionFocused(actionUri,((CheckBox) v).isChecked());    
            }
        };
	}
	
	/**
	 * Works the same way as the focus listener but passes the state after the toggle to
	 * setActionCompleted.
	 */
	private View.OnClickListener createOnCompleteCangeListener(final CheckBox checkbutton) {
        return new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
            	ActionsHelper helper = new ActionsHelper(mActivity);
            	Uri actionUri = FennozaContract.Actions.buildUri(checkbutton.getTag().toString());
            	helper.setActionCompleted(actionUri,((CheckBox) v).isChecked());    
            }
        };
	}
}
