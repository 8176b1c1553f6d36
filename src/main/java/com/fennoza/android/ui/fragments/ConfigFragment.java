/*
 * Inflates the settings layout, shows the chosen account's name from AccountUtils and wires two
 * buttons: one restores data, the other signs out.
 */
package com.fennoza.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.app.R;

/**
 * The settings pane hosted by ConfigSettingsActivity: the account in use, restoring its data from
 * the server, and signing out (which closes the settings).
 */
public class ConfigFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.config_fragment, container, false);
		((TextView) root.findViewById(R.id.config_account)).setText(AccountUtils.getChosenAccountName(getActivity()));
		root.findViewById(R.id.config_restore_data).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountUtils.restoreData(getActivity());
			}
		});
		root.findViewById(R.id.config_sign_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity is closed right after sign-out, so the screen never stays open
				// with the old account's name.
				AccountUtils.signOut(getActivity());
				getActivity().finish();
			}
		});
		return root;
	}
}
