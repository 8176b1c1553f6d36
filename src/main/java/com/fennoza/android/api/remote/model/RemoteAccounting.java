/*
 * A plain data holder for an accounting payload: usage counters, per-feature enabled flags, limits
 * and subscription details, each with a getter/setter pair. Fields without an annotation take
 * their JSON key from the field name when Gson maps them. The two enabled flags instead map keys
 * ending in a question mark, which a Java identifier cannot contain. Date-like values such as
 * next_cycle and subscription_end_date stay raw strings, so any parsing or comparison happens in
 * callers.
 */
package com.fennoza.android.api.remote.model;

import com.google.gson.annotations.SerializedName;

public class RemoteAccounting extends RemoteModel 
{
	/**
	 * Primitive ints fall back to 0 when the key is absent, so a missing count cannot be told
	 * apart from a real zero.
	 */
	private int calendar_events;
	private int evernote_notes;
	
	/**
	 * String fields stay null when their key is absent, so callers must check for null before
	 * using them.
	 */
	private String status;
	private String product_selection_url;
	
	/**
	 * The annotation fixes the JSON key, so this Java field can be renamed freely. Without the
	 * annotation Gson would look for the key without the question mark and leave the flag false.
	 */
	@SerializedName("calendar_enabled?") private boolean calendar_enabled;
	@SerializedName("evernote_enabled?") private boolean evernote_enabled;
	
	private boolean unlimited;
	private int max_evernote_notes;
	private int max_calendar_events;
	private String next_cycle;
	private String subscription_customer_url;
	private String subscription_end_date;
	private String frequency;

	public int getCalendar_events() 
	{
		return calendar_events;
	}
	
	public void setCalendar_events(int calendar_events) 
	{
		this.calendar_events = calendar_events;
	}
	
	public int getEvernote_notes() 
	{
		return evernote_notes;
	}
	
	public void setEvernote_notes(int evernote_notes) 
	{
		this.evernote_notes = evernote_notes;
	}
	
	public String getStatus() 
	{
		return status;
	}
	
	public void setStatus(String status) 
	{
		this.status = status;
	}
	
	public String getProduct_selection_url() 
	{
		return product_selection_url;
	}
	
	public void setProduct_selection_url(String product_selection_url) 
	{
		this.product_selection_url = product_selection_url;
	}
	
	public boolean isCalendar_enabled() 
	{
		return calendar_enabled;
	}
	
	public void setCalendar_enabled(boolean calendar_enabled)
	{
		this.calendar_enabled = calendar_enabled;
	}
	
	public boolean isEvernote_enabled() 
	{
		return evernote_enabled;
	}
	
	public void setEvernote_enabled(boolean evernote_enabled) 
	{
		this.evernote_enabled = evernote_enabled;
	}
	
	public boolean isUnlimited() 
	{
		return unlimited;
	}
	
	public void setUnlimited(boolean unlimited) 
	{
		this.unlimited = unlimited;
	}
	
	public int getMax_evernote_notes() 
	{
		return max_evernote_notes;
	}
	
	public void setMax_evernote_notes(int max_evernote_notes)
	{
		this.max_evernote_notes = max_evernote_notes;
	}
	
	public int getMax_calendar_events() 
	{
		return max_calendar_events;
	}
	
	public void setMax_calendar_events(int max_calendar_events) 
	{
		this.max_calendar_events = max_calendar_events;
	}
	
	public String getNext_cycle() 
	{
		return next_cycle;
	}
	
	public void setNext_cycle(String next_cycle) 
	{
		this.next_cycle = next_cycle;
	}
	
	public String getSubscription_end_date() 
	{
		return subscription_end_date;
	}
	
	public void setSubscription_end_date(String subscription_end_date) 
	{
		this.subscription_end_date = subscription_end_date;
	}
	
	public String getSubscription_customer_url() 
	{
		return subscription_customer_url;
	}
	
	public void setSubscription_customer_url(String subscription_customer_url)
	{
		this.subscription_customer_url = subscription_customer_url;
	}
	
	public String getFrequency() 
	{
		return frequency;
	}
	
	public void setFrequency(String frequency) 
	{
		this.frequency = frequency;
	}
}
