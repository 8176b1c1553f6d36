/*
 * Holds integration settings as two boolean flags and two strings, each exposed through a plain
 * getter/setter pair on top of RemoteModel.
 */
package com.fennoza.android.api.remote.model;

public class RemoteEvernoteIntegration extends RemoteModel
{
	/**
	 * The field, its getter and its setter all share this spelling, so a rename has to change all
	 * three together.
	 */
	private boolean cofigured;
	private String archive_notebook_guid;
	/**
	 * Primitive booleans default to false, so a flag that was never set reads the same as one
	 * explicitly cleared.
	 */
	private boolean invalidated;
	private String shard;
	
	public String getArchive_notebook_guid()
	{
		return archive_notebook_guid;
	}
	
	public void setArchive_notebook_guid(String archive_notebook_guid)
	{
		this.archive_notebook_guid = archive_notebook_guid;
	}
	
	public boolean isInvalidated() 
	{
		return invalidated;
	}
	
	public void setInvalidated(boolean invalidated) 
	{
		this.invalidated = invalidated;
	}
	
	public String getShard() 
	{
		return shard;
	}
	
	public void setShard(String shard) 
	{
		this.shard = shard;
	}
	
	public boolean isCofigured() 
	{
		return cofigured;
	}
	
	public void setCofigured(boolean cofigured) 
	{
		this.cofigured = cofigured;
	}
}
