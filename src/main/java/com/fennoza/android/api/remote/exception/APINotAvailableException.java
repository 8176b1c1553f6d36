/*
 * A subtype of APINetworkException, so any handler for network failures also receives this one;
 * the message and cause constructors forward their arguments unchanged to the parent.
 */
package com.fennoza.android.api.remote.exception;

public class APINotAvailableException extends APINetworkException {

	private static final long serialVersionUID = 1L;

	public APINotAvailableException(){
		//empty constructor
	}
	
	public APINotAvailableException(String message){
		super(message);
	}
	
	public APINotAvailableException(String message, Throwable throwable){
		super(message, throwable);
	}
}
