/*
 * Parent of APILocalDataException under APIException, so catching this type covers both, while
 * catching APILocalDataException leaves the broader persistence failures uncaught.
 */
package com.fennoza.android.api.remote.exception;

public class APIPersistRemoteToLocalException extends APIException {

	private static final long serialVersionUID = 1L;

	public APIPersistRemoteToLocalException(){
		//empty constructor
	}
	
	public APIPersistRemoteToLocalException(String message){
		super(message);
	}
	
	public APIPersistRemoteToLocalException(String message, Throwable throwable){
		super(message, throwable);
	}
	
	
	
}
