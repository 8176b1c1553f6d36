/*
 * A narrower failure type under APIPersistRemoteToLocalException, so any handler catching that
 * parent also catches this one; the constructors pass their message and cause straight to the
 * parent.
 */
package com.fennoza.android.api.remote.exception;

public class APILocalDataException extends APIPersistRemoteToLocalException {

	private static final long serialVersionUID = 1L;

	public APILocalDataException(){
		//empty constructor
	}
	
	public APILocalDataException(String message){
		super(message);
	}
	
	public APILocalDataException(String message, Throwable throwable){
		super(message, throwable);
	}
	
}
