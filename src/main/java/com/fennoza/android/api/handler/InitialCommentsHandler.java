/*
 * Fetches comments from the API for every locally stored action and writes them into the actions
 * table. All action remote ids are read first and then split into groups of at most twenty. Each
 * group goes to the API in its own request, and each returned id/comment pair updates the matching
 * action row through the sync-adapter URI. An APIException from any request stops the run, and
 * earlier groups stay applied.
 */
package com.fennoza.android.api.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;
import com.fennoza.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class to handle get initial comments for  all actions.
 *
 */
public class InitialCommentsHandler {
	
	/** Logging TAG **/
	private static final String TAG = LogUtils.makeLogTag(InitialCommentsHandler.class);
	
	/** the max number of action ids sent in each comments request to the API */
	private static final int MAX_NUM_ELEMENTS = 20;

	/**
	 * Only the remote id column is read, so getAllActionRemoteIds can take column 0.
	 */
	public static final String[] SYNC_PROJECTION = new String[]{
	    	"_remote_id"
	};
	
	/** Update comments for actions: 
	 * get all the action remote ids, then get and update their comments in batches */
	public static void getCommentsForInsertedActions(Context context,
			String authToken) throws APIException {
		
		// Every action row is included, whatever its dirty or delete flags.
		List<String> allRemoteActionIds = getAllActionRemoteIds(context);
		
		// Batches keep each request to MAX_NUM_ELEMENTS ids; with 45 actions this makes three
		// requests of 20, 20 and 5 ids.
		List<List<String>> batchRemoteIdsSublist = chopped(allRemoteActionIds, MAX_NUM_ELEMENTS);
		for (List<String> subRemoteActionIds : batchRemoteIdsSublist) {
			getCommentsFromRemoteToLocal(context, authToken, subRemoteActionIds);
		}
		
	}
	
	/** Get comments from remote and update locally */
	private static void getCommentsFromRemoteToLocal(
			Context context,
			String authToken,
			List<String> subRemoteActionIds) throws APIException {
		// The response is read as a map keyed by action remote id, and that key is then used to
		// match the local row.
		Map<String,String> ids_comments = FennozaClient.getInstance().getCommentsFor(authToken, subRemoteActionIds);
		
		for (Map.Entry<String, String> entryComment : ids_comments.entrySet()) {
			Log.d(TAG,"se actualiza el comentario de la accion " + entryComment.getKey() + " con el valor : " + entryComment.getValue());
			updateActionComment(context, entryComment.getKey(), entryComment.getValue());
		}
		
	}
	
	private static void updateActionComment(Context context, String remoteId, String comments) {
		
    	// Null comments skip the update, so an action whose comment comes back null keeps its
    	// current local values.
    	if (comments != null) {
    		ContentValues values = new ContentValues();
    		values.put("action_comments", comments);
    		// action_has_comments is set together with the text, so the two columns stay
    		// consistent for every action updated here.
    		values.put("action_has_comments", true);
    		context.getContentResolver().update(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.Actions.CONTENT_URI), values, "_remote_id=?", new String[]{remoteId});
    	}
    }


	private static List<String> getAllActionRemoteIds(Context context) {
		Cursor cursor = context.getContentResolver().query(FennozaContract.Actions.CONTENT_URI, SYNC_PROJECTION, null, null, null);
		List<String> remoteActionIds = Lists.newArrayList();
		try {
			while (cursor.moveToNext()) {
				// Column 0 is _remote_id because SYNC_PROJECTION lists only that column.
				remoteActionIds.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return remoteActionIds;
	}
	
	/**
	 * Chops a list into non-view sublists of length L
	 */
	public static <T> List<List<T>> chopped(List<T> list, final int L) {
	    List<List<T>> parts = new ArrayList<List<T>>();
	    final int N = list.size();
	    for (int i = 0; i < N; i += L) {
	        parts.add(new ArrayList<T>(
	            list.subList(i, Math.min(N, i + L)))
	        );
	    }
	    return parts;
	}

}
