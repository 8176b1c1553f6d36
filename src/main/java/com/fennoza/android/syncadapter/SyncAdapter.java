package com.fennoza.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.api.FennozaSyncHelper;
import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIAuthenticationException;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APILocalDataException;
import com.fennoza.android.api.remote.exception.APINetworkException;
import com.fennoza.android.api.remote.exception.APINotModifiedException;
import com.fennoza.android.api.remote.exception.APIParseRemoteDataException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.utils.DateParseUtils;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	
	 /**
     * Tag for log messages.
     */
    private static final String TAG = "SyncAdapter";
    
    // Pattern for sanitizing account names in log messages.
    private static final Pattern sSanitizeAccountNamePattern
            = Pattern.compile("(.).*?(.?)@");
    
    /**
     * AccountManager for getting authentication tokens.
     */
    private final AccountManager mAccountManager;

    /**
     * Context used in onPerformSync. Also passed on to FennozaSyncHelper.
     */
    private final Context mContext;
    
    /**
     * The externals poll sleeps retry * 1000 ms for retry 1 to 7, so it makes at most 7 checks and
     * waits up to 1+2+...+7 = 28 seconds in total.
     */
    private static final int MAX_CHECK_EXTERNALS_RETRY = 8;
    
    /**
     * The helper for the Fennoza API.
     */
    private FennozaSyncHelper syncHelper;
	
	 public SyncAdapter(Context context, boolean autoInitialize) {
	        super(context, autoInitialize);
	        mContext = context;
	        mAccountManager = AccountManager.get(context);
	    }
    
    /**
     * Callback invoked when the sync adapter can perform a sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
    						  ContentProviderClient provider, SyncResult syncResult) {
    	//variables para el sync
    	boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        boolean manualSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
        final boolean initialize = extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
        boolean externals = extras.getBoolean("com.fennoza.android.check.externals", false);
        String logSanitizedAccountName = sSanitizeAccountNamePattern.matcher(account.name)
                .replaceAll("$1...$2@");

        Log.i(TAG, "Beginning " + (uploadOnly ? "upload-only" : "full") + " sync for account "
                + logSanitizedAccountName + "," + " uploadOnly=" + uploadOnly + " manualSync="
                + manualSync + " externals=" + externals + " initialize=" + initialize);
            	
        //si sincronizacion para la primera vez
        if (initialize) {
            // On the first sync, only the account chosen in the app stays syncable. Every other
            // account is switched off and the sync ends, counted as an auth failure.
            String chosenAccountName = AccountUtils.getChosenAccountName(mContext);
            boolean isChosenAccount = chosenAccountName != null && chosenAccountName.equals(account.name);
            ContentResolver.setIsSyncable(account, authority, isChosenAccount ? 1 : 0); // 1 = syncable, 0 = not syncable
            
            if (!isChosenAccount) {
                syncResult.stats.numAuthExceptions++;
                return;
            }
        }
        
    	//Se notifica que se comienza a sincronizar
    	// Only after the check above, so an account left out there never shows as syncing.
    	FennozaSyncStatusInfo.notifyStartsSync(getContext());
    	
        
    	//conecta el cliente si no se ha hecho
        if(syncHelper==null)
        	syncHelper = new FennozaSyncHelper(mContext);
        
        // Declared outside the try so the catch blocks can report a trace even when fetching the
        // token failed, in which case it is still null.
        String authToken = null;
        try {

            //obtiene el token
        		authToken = mAccountManager.blockingGetAuthToken(account,
                    "com.fennoza.android.authtoken", true /* notifyAuthFailure */
            								);
            // Reads -1 when no marker has been stored for this account.
            int serverSyncMarker = getServerSyncMarker(account);
            
            //proceso de sync externals solo cuando se solicita en los extras
            if(externals)
            	processSyncExternals(account,authToken, syncResult);
        		
        	serverSyncMarker = syncHelper.performSync(authToken, serverSyncMarker, uploadOnly);

        	// The marker is stored only after performSync returns. Any exception keeps the
        	// previous marker, so the next sync starts from it again.
        	setServerSyncMarker(account, serverSyncMarker);
        	
    		// This is the only path that writes the "Last sync" message, so after an error the
    		// footer keeps the time of the last successful sync.
    		FennozaSyncStatusInfo.notifyFinishSync(getContext(), "Last sync: "+DateParseUtils.formatToShow(getContext(),new Date()));
        	
        } catch (APIAuthenticationException e) {
            // The catches for APIException subtypes must stay above the general APIException
            // catch, or Java rejects them as unreachable.
            syncResult.stats.numAuthExceptions++;
            
            // Invalidates the cached token so the next blockingGetAuthToken asks the authenticator
            // for a new one instead of returning the rejected token.
            AccountUtils.invalidateAuthToken(mContext, account, "com.fennoza.android.authtoken");
            AccountUtils.tryAuthenticateWithErrorNotification(mContext, null, account);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), e);
            Log.e(TAG, "AuthenticationException", e);
      // por problemas procesando los datos de Fennoza        
        } catch (APIParseRemoteDataException e) {
        	// Each failure kind is reported to the server with its own error code.
        	sendTraceToServer(e, authToken, FennozaClient.PARSE_REMOTE_DATA_EXCEPTION_CODE);
        	syncResult.stats.numParseExceptions++;
            Log.e(TAG, "APIException", e);
            FennozaSyncStatusInfo.notifyFinishSyncWithHardError(getContext(), e);
      //por problemas de conexion a internet
        } catch (APINetworkException e) {  
        	sendTraceToServer(e, authToken, FennozaClient.NETWORK_EXCEPTION_CODE);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), e);
      //por problemas accediendo a la base de datos local
        } catch (APILocalDataException e) {
        	sendTraceToServer(e, authToken, FennozaClient.HARD_CORRUPT_LOCAL_DATA_EXCEPTION_CODE);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), e);
        //por problemas persistiendo datos en la base de datos local
        } catch (APIPersistRemoteToLocalException e) {
        	sendTraceToServer(e, authToken, FennozaClient.CORRUPT_LOCAL_DATA_EXCEPTION_CODE);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), e);
            syncResult.stats.numIoExceptions++;
      //por problemas de procesamiento   
        } catch (APIException e) {
        	sendTraceToServer(e, authToken, FennozaClient.UNKNOWN_EXCEPTION_CODE);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), e);
            syncResult.stats.numIoExceptions++;
        } catch (OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledException", e);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), new APIException(e.getMessage(), e));
      // por problemas obteniendo el token 
        } catch (AuthenticatorException e) {
            syncResult.stats.numAuthExceptions++;
            
            AccountUtils.invalidateAuthToken(mContext, account, "com.fennoza.android.authtoken");
            AccountUtils.tryAuthenticateWithErrorNotification(mContext, null, account);  
            
            Log.e(TAG, "AuthenticationException", e);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), new APIException(e.getMessage(), e));
        //por problemas entrada salida general
        } catch (IOException e) {
        	sendTraceToServer(e, authToken, FennozaClient.GENERIC_SOFT_ERROR_CODE);
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "IOException", e);
            FennozaSyncStatusInfo.notifyFinishSyncWithError(getContext(), new APIException(e.getMessage(), e));
        
        }

    }
    
    
    /**
     * Swallows every failure so that reporting an error can never replace the handling of the
     * original one. The token may be null.
     */
    private void sendTraceToServer(Exception e, String authToken, int errorCode) {
    	try{
			FennozaClient.getInstance().logErrorsInServer(authToken, "android", errorCode, getLogMessage(e), 
	    				AccountUtils.getLogUserId(mContext));
		} catch (Exception ex){}
		
	}

	private String getLogMessage(Exception e) {
		// Logs the trace of the cause, not of e itself, trimmed to at most 200 characters. A null
		// cause yields an empty string.
		String stackTrace = Log.getStackTraceString(e.getCause());
		return stackTrace.substring(0, Math.min(200, stackTrace.length()));
	}

	/**
	 * se procesa la sincronizacion con externals esperando un tiempo
	 * secuencial
	 * @param account
	 * @param authToken
	 * @param syncResult
	 * @throws APIException 
	 */
	private void processSyncExternals(Account account, String authToken, SyncResult syncResult) throws APIException {
		// Asks the server to check the external systems, then polls until it answers with
		// something other than not-modified.
		FennozaClient.getInstance().checkExternals(authToken);
		int retry = 1;
		do{
			try {
				Thread.sleep(retry * 1000); //segundos a milisegundos
				FennozaClient.getInstance().externalSystemSynchronized(authToken);
				// la sincronizacion externa ha terminado, se sale del bucle
				retry =MAX_CHECK_EXTERNALS_RETRY;
			} catch (APINotModifiedException e) {
				// Not-modified means the external sync is still running, so wait longer and retry.
				retry++;
				Log.e(TAG, "Se esta esperando a la sincronizacion externa", e);
			} catch (InterruptedException e) {
				// An interrupt stops the waiting, and the main sync still goes ahead.
				retry =MAX_CHECK_EXTERNALS_RETRY;
			}
		}while(retry < MAX_CHECK_EXTERNALS_RETRY);
	
	}

	/**
     * Read the previous server sync marker, which indicates the last update
     * that we received from the server.
     * 
     * The marker is stored on a per-account basis in the AccountManager data.
     * @param account The account for which to get the server sync marker.
     * @return The stored server sync marker, or -1 if none is stored.
     */
    private int getServerSyncMarker(Account account) {
        String markerString = mAccountManager.getUserData(account, "com.fennoza.android.sync.marker");
        if (!TextUtils.isEmpty(markerString)) {
            return Integer.parseInt(markerString);
        }
        return -1;
    }

    	/**
    	 * Save a new server sync marker for the given account. The marker is
    	 * stored on a per-account basis in the AccountManager data.
    	 * @param account The account for which to set the sync marker
    	 * @param newSyncMarker The value of the sync marker.
    	 */
    	private void setServerSyncMarker(Account account, int newSyncMarker) {
    		// Saved as a decimal string because AccountManager user data only holds strings.
    		mAccountManager.setUserData(account, "com.fennoza.android.sync.marker", Integer.toString(newSyncMarker));
    	}

}
