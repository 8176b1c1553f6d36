package com.fennoza.android.utils;

import android.view.View;

/**
 * View helpers.
 */
public class UIUtils {

	/**
	 * Marks a view (a picker row) as the chosen one; its background selector shows the state.
	 */
	public static void setActivatedCompat(View view, boolean activated) {
		view.setActivated(activated);
	}
}
