package com.fennoza.android.api.remote.exception;

/**
 * Base of every error of the server API. An IOException, so callers may catch it as one.
 */
public class APIException extends java.io.IOException {

	private static final long serialVersionUID = 1L;

	public APIException(){
		//empty constructor
	}
	
	public APIException(String message){
		super(message);
	}
	
	public APIException(String message, Throwable throwable){
		super(message, throwable);
	}
}
