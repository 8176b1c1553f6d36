/*
 * Shows a side menu list with four fixed entries and acts on taps by each entry's action code.
 * onActivityCreated fills the adapter with AbMenu items, AbMenuAdapter draws them, and
 * onListItemClick dispatches on the tapped item's action. Codes 1 and 2 replace the content
 * through the hosting MenuBaseActivity, code 4 opens ConfigSettingsActivity, and code 3 has no
 * branch, so tapping it does nothing. A footer image in the inflated layout starts an account
 * refresh through AccountUtils.
 */
package com.fennoza.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.app.R;
import com.fennoza.android.ui.MenuBaseActivity;
import com.fennoza.android.ui.phone.ConfigSettingsActivity;

public class FennozaMenuFragment extends ListFragment {
	/**
	 * Created in onActivityCreated; onListItemClick looks up the tapped entry here by its list
	 * position.
	 */
	private AbMenuAdapter adapter;
	private ImageView mfooterMenuImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root takes no layout params from the container; the
		// footer image is found inside this root.
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.list, null);
		mfooterMenuImage = (ImageView) rootView.findViewById(R.id.footerImage);
		mfooterMenuImage.setOnClickListener(createOnClickRefreshListener());
		return rootView;
	}

	private View.OnClickListener createOnClickRefreshListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AccountUtils.triggerRefresh(getActivity());
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order of the adds fixes the list positions 0 to 3, while the action codes 1 to 4
		// drive both the click dispatch and the row styling. Text size 15 marks the three section
		// rows for bold styling in getView, and 14 keeps the config row plain.
		adapter = new AbMenuAdapter(getActivity());
		adapter.add(new AbMenu(R.drawable.do_selector,
				getString(R.string.DoSectionMenu), 15, 1));
		adapter.add(new AbMenu(R.drawable.review_selector,
				getString(R.string.ReviewSectionMenu), 15, 2));
		adapter.add(new AbMenu(R.drawable.proccess_selector,
				getString(R.string.ProccessSectionMenu), 15, 3));
		adapter.add(new AbMenu(R.drawable.config_selector,
				getString(R.string.ConfigSectionMenu), 14, 4));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		AbMenu abMenu = adapter.getItem(position);
		Fragment newContent;
		// Dispatch reads the item's action code rather than its position, so reordering the adds
		// does not change what a row does.
		switch (abMenu.action) {
		case 1:
			newContent = new DoSectionViewPagerFragment();
			switchFragment(newContent);
			break;
		case 2:
			newContent = new ProjectsListFragment();
			switchFragment(newContent);
			break;
		case 4:
			Intent intent = new Intent(getActivity(),
					ConfigSettingsActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void switchFragment(Fragment fragment) {
		// Content is switched only when the fragment is attached to a MenuBaseActivity; otherwise
		// the tap is silently ignored.
		if (getActivity() != null
				&& getActivity() instanceof MenuBaseActivity) {
			MenuBaseActivity menuActivity = (MenuBaseActivity) getActivity();
			menuActivity.switchContent(fragment, true);
		}
	}

	/**
	 * Plain holder for one row: icon is a drawable resource, text_size is in the TextView's
	 * default unit, and action is the dispatch code.
	 */
	public class AbMenu {
		public int icon;
		public String title;
		public int text_size;
		public int action;

		public AbMenu(int icon, String title, int text_size, int action) {
			super();
			this.icon = icon;
			this.title = title;
			this.text_size = text_size;
			this.action = action;
		}

		public AbMenu() {
		}
	}

	public class AbMenuAdapter extends ArrayAdapter<AbMenu> {

		public AbMenuAdapter(Context context) {
			// Resource id 0 is passed because getView inflates R.layout.row itself instead of
			// using ArrayAdapter's default row view.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, so every field set below must be set on each bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).icon);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			// The colour and typeface are reset on every bind because a recycled row may still
			// carry another entry's.
			title.setTextColor(getActivity().getResources().getColor(
					R.color.dirtywhite1));
			title.setTypeface(null, Typeface.NORMAL);
			title.setTextSize(getItem(position).text_size);
			// Example: the Do row (size 15, action 1) turns bold in dirtywhite2; the Proccess row
			// (size 15, action 3) is bold but takes the disabled holo colour; the Config row (size
			// 14) keeps the normal dirtywhite1 style.
			if (getItem(position).text_size > 14) {

				title.setTypeface(null, Typeface.BOLD);
				title.setTextColor(getActivity().getResources().getColor(
						R.color.dirtywhite2));
				if (getItem(position).action == 3) {
					title.setTextColor(getActivity()
							.getResources()
							.getColor(
									com.actionbarsherlock.R.color.abs__bright_foreground_disabled_holo_dark));
				}
			}
			title.setText(getItem(position).title);

			return convertView;
		}

	}

}
