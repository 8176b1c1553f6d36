/*
 * Shows an action's title and HTML comments in a web view. The comments come either from the
 * action URI in the fragment arguments, via a cursor loader, or from a comments string extra when
 * there is no URI. Rendering goes through an AsyncTask that fetches an account auth token off the
 * main thread and appends it to matching links first. Work on the note menu item is queued in
 * mDeferredUiOperations and runs once onCreateOptionsMenu has found that item, since the query can
 * finish before the menu exists. The note menu item opens the linked note in an external app, or
 * offers an app store page when no app handles it.
 */
package com.fennoza.android.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.app.R;
import com.fennoza.android.utils.IntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an action's comments in a web view.
 */
public class CommentsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Null means the comments came as a string extra instead of a query.
	 */
	private Uri mActionUri;
	private WebView mActionDetailComments;
	private String mComments;
	/**
	 * Set from the cursor; while null, the note menu item does nothing.
	 */
	String mGuidEvernote = null;
	private LinearLayout mProgressView;

	/**
	 * The index constants below must follow the PROJECTION order.
	 */
	private interface ActionsQuery {
		String[] PROJECTION = {
				"action_title",
				"action_comments",
				"action_has_evernote",
				"note_guid"
		};

		int TITLE=0;
		int COMMENTS=1;
		int HAS_EVERNOTE=2;
		int GUID=3;
		int _TOKEN = 4543829;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = IntentUtil.fragmentArgumentsToIntent(getArguments());
		mActionUri = intent.getData();
		// With no URI and no non-empty comments, the method returns before enabling the options
		// menu, so no menu is built and the queued menu operation never runs.
		if (mActionUri == null) {
			mComments = intent.getExtras().getString("KEY_COMMENTS_CONTENT");
			if (mComments == null || mComments.isEmpty()) {
				return;
			}
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mActionUri != null) {
			getLoaderManager().initLoader(ActionsQuery._TOKEN, null, this);
		} else {
			getSherlockActivity().getSupportActionBar().setTitle(
					"Comentarios asociados");
			showEvernoteMenuItemDeferred(false);
			showDeferredContentComments(mComments);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_action_comments, null);
		mActionDetailComments = (WebView) rootView
				.findViewById(R.id.action_detail_web_comments);
		mProgressView = (LinearLayout) rootView
				.findViewById(R.id.progressContainer);

		final WebSettings s = mActionDetailComments.getSettings();
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		s.setBuiltInZoomControls(true);
		s.setSupportMultipleWindows(true);
		s.setDefaultFontSize(20);
		s.setTextSize(WebSettings.TextSize.LARGER);
		mActionDetailComments.setInitialScale(160);
		mActionDetailComments.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mActionDetailComments.setScrollbarFadingEnabled(false);
		// Link clicks are routed by the client from createWebViewClient.
		mActionDetailComments.setWebViewClient(createWebViewClient());
		mActionDetailComments.setWebChromeClient(new WebChromeClient());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mActionUri != null) {
			// Queries again on each resume, which also replaces the loader initLoader started in
			// onActivityCreated.
			getLoaderManager().restartLoader(ActionsQuery._TOKEN, null, this);
		}
	}

	/**
	 * Build UI from Action query the current {@link Cursor}.
	 */
	public void buildUiFromCursor(Cursor cursor) {
		if (getActivity() == null) {
			return;
		}
		// An empty cursor leaves the title, menu and comments as they were.
		if (!cursor.moveToFirst()) {
			return;
		}

		getSherlockActivity().getSupportActionBar().setTitle(
				cursor.getString(ActionsQuery.TITLE));
		mGuidEvernote = cursor.getString(ActionsQuery.GUID);
		// A nonzero flag column makes the note menu item visible.
		showEvernoteMenuItemDeferred(cursor.getInt(ActionsQuery.HAS_EVERNOTE) != 0);
		showDeferredContentComments(cursor.getString(ActionsQuery.COMMENTS));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// No selection or sort: the URI alone picks the action.
		return new CursorLoader(getActivity(), mActionUri,
				ActionsQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		buildUiFromCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * The token lookup blocks, so it runs in doInBackground; onPostExecute then renders on the
	 * main thread.
	 */
	private class ShowWebContent extends AsyncTask<String, Float, String> {
		String comments;
		// Taken when the task is created, as the fragment may be detached while it runs.
		final Context context = getActivity().getApplicationContext();

		@Override
		protected String doInBackground(String... params) {
			comments = params[0];
			String authTocken = "";
            Account account = AccountUtils.getDafultAccount(context);
            AccountManager am = AccountManager.get(context);
            try {
                // Passing false means a failed lookup posts no notification. Any exception is
                // printed, and the initial value is returned instead.
                authTocken = am.blockingGetAuthToken(account, "com.fennoza.android.authtoken", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authTocken;
		}

		@Override
		protected void onPostExecute(String authToken) {
			// Loading the blank asset first clears whatever the view showed before.
			mActionDetailComments.loadUrl("file:///android_asset/Empty.html");
			if (comments != null) {
				// Each double-quoted link to the task site that is followed by whitespace gets
				// "?user_credentials=" plus the token inserted before its closing quote. For
				// example, an href ending in "/a" followed by a space becomes
				// "/a?user_credentials=T" with the quote and space kept.
				String commentsAuth = comments.replaceAll(
						"(\"https://www\\.tasks\\.example/\\S*)(\"\\s)","$1?user_credentials="+authToken+"$2");
				mActionDetailComments.loadDataWithBaseURL(null, commentsAuth,
						"text/html", "UTF-8", null);
			}

		}
	}

	private void showDeferredContentComments(String commentsContent) {
		// Each call starts a new task; nothing cancels an earlier one.
		new ShowWebContent().execute(commentsContent);
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shows the progress view for every page load, including the blank asset.
				mProgressView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Links to the task site open inside this view; any other link goes to an external
				// viewer.
				if ("www.tasks.example".equalsIgnoreCase(uri.getHost())) {
					view.loadUrl(url);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW,
							uri);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// No installed app opens this link; it stays unopened.
					}
				}
				// Always true, so the view never navigates on its own.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressView.setVisibility(View.INVISIBLE);
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.comments_detail_menu_items, menu);
		// Once the item exists, any operations queued by the loader or onActivityCreated run now.
		mViewInEvernoteMenuItem = menu.findItem(R.id.menu_evernote);
		tryExecuteDeferredUiOperations();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_evernote:
			if (mGuidEvernote != null) {
				openNoteInEvernote(mGuidEvernote);
			}
			// The click counts as handled even when no note id is known.
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void openNoteInEvernote(String evernoteGuidNote) {
		if (isEvernoteInstaled()) {
			Intent startEvernote = new Intent("com.evernote.action.VIEW_NOTE");
			startEvernote.putExtra("NOTE_GUID", evernoteGuidNote);
			getSherlockActivity().startActivity(startEvernote);
		} else {
			showOpenInMarketDialog();
		}
	}

	// View in Evernote button logic
	private boolean isEvernoteInstaled() {
		// MATCH_DEFAULT_ONLY gives the same activities an implicit startActivity would resolve, so
		// a non-empty list means the view-note intent has a handler.
		String intentToCheck = "com.evernote.action.VIEW_NOTE";
		PackageManager mgr = getSherlockActivity().getPackageManager();
		Intent intent = new Intent(intentToCheck);
		List<ResolveInfo> list = mgr.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}

	public static class OpenInMarketDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							R.style.AppTheme));
			builder.setTitle("Evernote is not installed");
			builder.setMessage("Download from Google Play?")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									 openInMArket(getActivity());
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		}
	}

	/**
	 * Tries the store app's market scheme first and falls back to the store's web page when no app
	 * handles it.
	 */
	static void openInMArket(Context context) {
	    try {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evernote")));
	    } catch (ActivityNotFoundException e) {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.evernote")));
	    }
	}

	public void showOpenInMarketDialog() {
		DialogFragment newFragment = new OpenInMarketDialogFragment();
		// The child fragment manager ties the dialog to this fragment.
		newFragment.show(getChildFragmentManager(),
				"OpenInMarketDialogFragment");
	}

	// Evernote button logic
	private List<Runnable> mDeferredUiOperations = new ArrayList<Runnable>();
	private MenuItem mViewInEvernoteMenuItem;

	private void showEvernoteMenuItemDeferred(final boolean hasEvernoteNote) {
		mDeferredUiOperations.add(new Runnable() {
			@Override
			public void run() {
				showEvernoteMenuItem(hasEvernoteNote);
			}
		});
		// Runs at once when the menu already exists; otherwise waits for onCreateOptionsMenu.
		tryExecuteDeferredUiOperations();
	}

	private void showEvernoteMenuItem(boolean showEvernoteMenuItem) {
		// Only reached through the queue, which runs only after the item was found.
		mViewInEvernoteMenuItem.setVisible(showEvernoteMenuItem);
	}

	private void tryExecuteDeferredUiOperations() {
		if (mViewInEvernoteMenuItem != null) {
			// Runs in the order queued, so the last visibility request wins, and clear makes each
			// one run only once.
			for (Runnable r : mDeferredUiOperations) {
				r.run();
			}
			mDeferredUiOperations.clear();
		}
	}
}
