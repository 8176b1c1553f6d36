package com.fennoza.android.syncadapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APIParseRemoteDataException;
import com.fennoza.android.app.R;

/**
 * The sync state lives in the default shared preferences. The broadcast itself carries at most an
 * error message, so receivers read the state back from preferences.
 */
public class FennozaSyncStatusInfo {
	/** Action for intent broadcasting from de syncronizer. */
	public static final String FENNOZA_SYNC_STATUS = "com.fennoza.android.SYNC_STATUS";
	
	/** Extra for the message of the errores when sync*/
	public static final String FENNOZA_SYNC_MESSAGE = "zeonde_sync_message";
	
	/** Success. The sync was finish correct. */
	public static final int SYNC_FINISHED_WITHOUT_ERROR = 1;
	
	/** Success but with possible errors. The sync was finish with errors. */
	public static final int SYNC_FINISHED_WITH_SOFT_ERROR = 2;
	
	/** error for hard error. The sync was finish wit errors. */
	public static final int SYNC_FINISHED_WITH_HARD_ERROR = 3;
	
	/** The sync is pending because of offline changes. */
	public static final int PENDING_SYNC_CHANGES = 4;
	
	/** active syincing. The sync is currently running. */
	public static final int SYNC_ACTIVE = 5;
	
	public static final String STATE_CODE_PREFERENCE = "status_sync_code_key";
	public static final String STATE_MESSAGE_PREFERENCE = "status_sync_message_key";
	
	public static void notifyStartsSync(Context context) {
		Intent notifintent = new Intent(FENNOZA_SYNC_STATUS);
		setSyncState(context, SYNC_ACTIVE);
		context.sendBroadcast(notifintent);
	}
	
	/**
	 * Only a successful finish replaces the stored last-sync message.
	 */
	public static void notifyFinishSync(Context context, String lastSyncMessage) {
		Intent notifintent = new Intent(FENNOZA_SYNC_STATUS);
		setSyncState(context, SYNC_FINISHED_WITHOUT_ERROR);
		setLastSyncMessage(context, lastSyncMessage);
		context.sendBroadcast(notifintent);
	}
	
	/**
	 * The message travels only in the intent and is not persisted. Receivers that are not
	 * registered at the time never see it.
	 */
	public static void notifyFinishSyncWithError(Context context, APIException e) {
		Intent notifintent = new Intent(FENNOZA_SYNC_STATUS);
		notifintent.putExtra(FENNOZA_SYNC_MESSAGE, e.getMessage());
		setSyncState(context, SYNC_FINISHED_WITH_SOFT_ERROR);
		context.sendBroadcast(notifintent);
	}

	public static void notifyFinishSyncWithHardError(Context context,
			APIParseRemoteDataException e) {
		Intent notifintent = new Intent(FENNOZA_SYNC_STATUS);
		notifintent.putExtra(FENNOZA_SYNC_MESSAGE, e.getMessage());
		setSyncState(context, SYNC_FINISHED_WITH_HARD_ERROR);
		context.sendBroadcast(notifintent);
	}

	public static void notifyPendingSyncChanges(Context context) {
		// This relies on the numeric order of the codes. Only 1 and 2 are below 3, so a hard error
		// (3), pending changes (4) or an active sync (5) is left as it is.
		int synState = getSyncState(context);
		
		// only touch if the last sync finished without a hard error and is not running
		if (synState < SYNC_FINISHED_WITH_HARD_ERROR){
			Intent notifintent = new Intent(FENNOZA_SYNC_STATUS);
			setSyncState(context, PENDING_SYNC_CHANGES);
			context.sendBroadcast(notifintent);
		}
		
	}
	
	public static int getSyncState(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Before any sync has run, the state reads as finished without error and the message falls
		// back to R.string.nosyncyet.
		return sp.getInt(STATE_CODE_PREFERENCE, SYNC_FINISHED_WITHOUT_ERROR);
	}
	
	public static String getLastSyncMessage(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(STATE_MESSAGE_PREFERENCE, 
				context.getString(R.string.nosyncyet));
	}
	
	private static void setSyncState(Context context, int syncSate) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously, so the broadcast sent right after this call already sees
		// the new state.
		sp.edit().putInt(STATE_CODE_PREFERENCE, syncSate).commit();
	}
	
	private static void setLastSyncMessage(Context context, String lastSyncMessage) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(STATE_MESSAGE_PREFERENCE, lastSyncMessage).commit();
	}

}
