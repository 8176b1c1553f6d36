package com.fennoza.android.api.remote.exception;

/**
 * The server could not be reached or the connection was cut.
 */
public class APINetworkException extends APIException {

	private static final long serialVersionUID = 1L;

	public APINetworkException(){
		//empty constructor
	}
	
	public APINetworkException(String message){
		super(message);
	}
	
	public APINetworkException(String message, Throwable throwable){
		super(message, throwable);
	}
}
