/*
 * A direct APIException subtype, separate from the network and persistence branches; each
 * non-empty constructor hands its message and optional cause to the parent unchanged.
 */
package com.fennoza.android.api.remote.exception;

public class APIParseRemoteDataException extends APIException {

	private static final long serialVersionUID = 1L;
	
	public APIParseRemoteDataException(){
		//empty constructor
	}
	
	public APIParseRemoteDataException(String message){
		super(message);
	}
	
	public APIParseRemoteDataException(String message, Throwable throwable){
		super(message, throwable);
	}
}
