package com.fennoza.android.api.remote.exception;

/**
 * The server refused the credentials or the auth token (403).
 */
public class APIAuthenticationException extends APIException {

	private static final long serialVersionUID = 1L;

	public APIAuthenticationException(){
		//empty constructor
	}
	
	public APIAuthenticationException(String message){
		super(message);
	}
	
	public APIAuthenticationException(String message, Throwable throwable){
		super(message, throwable);
	}
}
