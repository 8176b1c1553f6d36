/*
 * A direct APIException subtype, kept apart from the network and persistence branches; its
 * constructors mirror the parent's empty, message, and message-plus-cause forms.
 */
package com.fennoza.android.api.remote.exception;

public class APINotModifiedException extends APIException {

	private static final long serialVersionUID = 1L;

	public APINotModifiedException(){
		//empty constructor
	}
	
	public APINotModifiedException(String message){
		super(message);
	}
	
	public APINotModifiedException(String message, Throwable throwable){
		super(message, throwable);
	}
}
