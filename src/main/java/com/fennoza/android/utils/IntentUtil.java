package com.fennoza.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennoza.android.app.R;

/**
 * Intent helpers: fragment arguments back to the intent they were made from (data under "_uri",
 * the rest as extras), and the help and community web pages.
 */
public class IntentUtil {

	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		if (arguments == null) {
			return intent;
		}
		Uri data = arguments.getParcelable("_uri");
		if (data != null) {
			intent.setData(data);
		}
		intent.putExtras(arguments);
		intent.removeExtra("_uri");
		return intent;
	}

	public static void goToFennozaTour(Context context) {
		viewPage(context, context.getString(R.string.url_tour));
	}

	public static void goToFennozaCommunity(Context context) {
		viewPage(context, context.getString(R.string.url_community));
	}

	private static void viewPage(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
