/*
 * Lets a fragment receive a new area id to filter by.
 */
package com.fennoza.android.ui.fragments;

public interface FilterableByArea {
	public static String AREA_FILTER_ID = "filterByAreaId";
	public void setFilterArea(int areaId);

}
