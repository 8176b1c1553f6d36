/*
 * A flat holder for one note record: title and content, source links, guid, the container it
 * belongs to, an archive notebook guid and a list of tag names. Every value passes through its own
 * getter/setter pair without conversion. Timestamps such as stored_at stay strings, so callers
 * parse them themselves.
 */
package com.fennoza.android.api.remote.model;

import java.util.List;

public class RemoteEvernoteNote extends RemoteModel 
{
	private String title;
	private String stored_at;
	private String source_url;
	/**
	 * A primitive, so a record that never set it reads as writable (false).
	 */
	private boolean read_only;
	private String guid;

	private String evernote_source_url;
	private String content;
	private String container_type;
	private String container_id;
	private String archive_notebook_guid;
	/**
	 * Stays null until set, not an empty list, so check for null before iterating.
	 */
	private List<String> tag_names;
	
	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getStored_at() 
	{
		return stored_at;
	}

	/**
	 * The parameter is named store_at, but it writes the stored_at field.
	 */
	public void setStored_at(String store_at) 
	{
		this.stored_at = store_at;
	}

	public String getSource_url() 
	{
		return source_url;
	}

	public void setSource_url(String source_url) 
	{
		this.source_url = source_url;
	}

	public boolean isRead_only() 
	{
		return read_only;
	}

	public void setRead_only(boolean read_only) 
	{
		this.read_only = read_only;
	}

	public String getGuid() 
	{
		return guid;
	}

	public void setGuid(String guid) 
	{
		this.guid = guid;
	}

	public String getEvernote_source_url() 
	{
		return evernote_source_url;
	}

	public void setEvernote_source_url(String evernote_source_url) 
	{
		this.evernote_source_url = evernote_source_url;
	}

	public String getContent() 
	{
		return content;
	}

	public void setContent(String content) 
	{
		this.content = content;
	}

	public String getContainer_type() 
	{
		return container_type;
	}

	public void setContainer_type(String container_type) 
	{
		this.container_type = container_type;
	}

	public String getContainer_id() 
	{
		return container_id;
	}

	public void setContainer_id(String container_id) 
	{
		this.container_id = container_id;
	}

	public String getArchive_notebook_guid() 
	{
		return archive_notebook_guid;
	}

	public void setArchive_notebook_guid(String archive_notebook_guid) 
	{
		this.archive_notebook_guid = archive_notebook_guid;
	}

	public List<String> getTag_names() 
	{
		return tag_names;
	}

	/**
	 * Stores the caller's list reference as is, and the getter returns that same object. Later
	 * edits to the list from either side therefore show up in this record.
	 */
	public void setTag_names(List<String> tag_names) 
	{
		this.tag_names = tag_names;
	}
}
