/*
 * Shows four action lists in a swipeable pager with a circle indicator, each page built from the
 * current area id and the selected context ids. The area id is read from the fragment arguments
 * when the activity is created, and it can be replaced later through setFilterArea. Context ids
 * come from a picker dialog, opened from the options menu, which reports back through
 * onContextSelected. Both update paths end in notifyDataSetChanged, and because the adapter
 * reports every page as gone, each page is rebuilt and reads filterableAreaId and
 * filterableContextIds again.
 */
package com.fennoza.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.ui.custom.viewpager.CirclePageIndicator;
import com.fennoza.android.ui.custom.viewpager.PageIndicator;
import com.fennoza.android.ui.fragments.dialog.ContextsPickerFilterDialogFragment;
import com.fennoza.android.ui.fragments.dialog.IdNamePairValue;
import com.fennoza.android.utils.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class DoSectionViewPagerFragment extends SherlockFragment implements FilterableByArea, ContextsPickerFilterDialogFragment.Callbacks {

    PageIndicator mIndicator;
    MyFragmentPagerAdapter mAdapter;
    ViewPager mViewPager;
    public int filterableAreaId;
    /**
     * The last accepted selection. It is compared against each new pick and handed to the picker
     * dialog so it opens preselected.
     */
    private ArrayList<IdNamePairValue> mSelectedContexts;
    private TextView mTextContexts;
    /**
     * Ids taken from mSelectedContexts and passed to every page. It stays null until a selection
     * actually changes.
     */
    private int[] filterableContextIds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ico_tb_focus_s);
        // Starting with an empty list lets the first selectionChange comparison and the first
        // dialog work without a null check.
        mSelectedContexts = new ArrayList<IdNamePairValue>();
        // Without this the menu callbacks below are never called, so the filter item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Check the arguments received for Filterable Data
        Intent intent = IntentUtil.fragmentArgumentsToIntent(getArguments());
        // The key is the same string as FilterableByArea.AREA_FILTER_ID. Bundle.getInt yields 0
        // when the key is absent.
        filterableAreaId =  intent.getExtras().getInt("filterByAreaId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.project_detail_pager, null);
        mTextContexts = (TextView) rootView.findViewById(R.id.filter_contexts);
        // The child fragment manager keeps the page fragments nested inside this fragment.
        mAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        return rootView;
    }

    public int getFilterableAreaId() {
        return filterableAreaId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here. Every other item falls through to the superclass
        // result.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_filter:
                 showContextsPickerDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void setFilterArea(int filterAreaId) {
        filterableAreaId = filterAreaId;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onContextSelected(List<IdNamePairValue> selectedContexts) {
        // Nothing is updated when the new pick holds the same contexts as before. For example,
        // picking [B, A] after [A, B] leaves the label and pages untouched. The method returns
        // true either way.
        if (selectionChange(selectedContexts, mSelectedContexts)) {
            mSelectedContexts = (ArrayList<IdNamePairValue>) selectedContexts;
            filterableContextIds = getSelectedContextsId(mSelectedContexts);
            // Clearing every context gives an empty id array, which hides the label and is still
            // passed to the rebuilt pages.
            if (filterableContextIds == null || filterableContextIds.length == 0) {
                mTextContexts.setVisibility(View.GONE);
                mTextContexts.setText("");

            } else {
                mTextContexts.setVisibility(View.VISIBLE);
                mTextContexts.setText(getTextFromFilter(mSelectedContexts));
            }
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Removes any earlier dialog under the same tag before showing a fresh one. The new dialog is
     * seeded with the current selection and reports back to this fragment.
     */
    private void showContextsPickerDialog() {
        FragmentManager fm = this.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ContextsPickerFilterDialogFragment contextsPickerDialogFragment = (ContextsPickerFilterDialogFragment) fm.findFragmentByTag("fragment_edit_contexts");
        if (contextsPickerDialogFragment != null) {
            ft.remove(contextsPickerDialogFragment);
        }
        ft.addToBackStack(null);
        contextsPickerDialogFragment = ContextsPickerFilterDialogFragment.newInstance(mSelectedContexts);
        contextsPickerDialogFragment.setCallback(this);
        contextsPickerDialogFragment.show(ft, "fragment_edit_contexts");
            }

    /**
     * Joins names with ", " and trims the trailing separator. For example, [Home, Work] becomes
     * "Home, Work, " and then "Home, Work". It is only called with a non-empty list, which the
     * trim needs.
     */
    private CharSequence getTextFromFilter(ArrayList<IdNamePairValue> contexts) {
        StringBuilder stringBuilder = new StringBuilder();
        for (IdNamePairValue idNamePairValue : contexts) {
            stringBuilder.append(idNamePairValue.getName());
            stringBuilder.append(", ");
        }
        String textFilter = stringBuilder.toString();
        return textFilter.substring(0, textFilter.length() - 2);
    }

    /**
     * Copies the ids in list order into an array of the same size.
     */
    private int[] getSelectedContextsId(ArrayList<IdNamePairValue> contexts) {
        int[] selectedContexts = new int[contexts.size()];
        for (int i = 0; i < contexts.size(); i++){
            selectedContexts[i] = contexts.get(i).getId();
        }
        return selectedContexts;
    }

    /**
     * Compares the lists as sets by their equals method, using a size check plus containsAll in
     * both directions. For example, [A] against [A, B] differs by size, and [A, C] against [A, B]
     * fails containsAll.
     */
    private boolean selectionChange(List<IdNamePairValue> selectedContexts, List<IdNamePairValue> currentContexts) {
        return ((selectedContexts.size() != currentContexts.size())
                ||
                (!selectedContexts.containsAll(currentContexts))
                ||
                (!currentContexts.containsAll(selectedContexts)));
    }

    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, so new filters take effect.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 to 3 are requested, because getCount returns 4. Any other position
            // would return null.
            Fragment suggestedFragment=null;
            switch (position){
                case 0:
                    // Each page captures the filters as they are at creation time. All four pages
                    // receive the same area id, context ids and 0 argument, and differ only in the
                    // content URI and title.
                    suggestedFragment = ActionsListFragment.newInstance(FennozaContract.Actions.buildFocusActionsUri(),
                            getString(R.string.focus_actions_to_do), getFilterableAreaId(), 0, filterableContextIds);
                    break;
                case 1:
                    suggestedFragment = ActionsListFragment.newInstance(FennozaContract.Actions.buildNextActionsUri(),
                            getString(R.string.next_actions_to_do), getFilterableAreaId(), 0, filterableContextIds);
                    break;
                case 2:
                    suggestedFragment = ActionsListFragment.newInstance(FennozaContract.Actions.buildIncomingActionsUri(),
                            getString(R.string.incomming_actions), getFilterableAreaId(), 0, filterableContextIds);
                    break;
                case 3:
                    suggestedFragment = ActionsListFragment.newInstance(FennozaContract.Actions.buildRecentlyCompleteActionsUri(),
                            getString(R.string.complete_actions), getFilterableAreaId(), 0, filterableContextIds);
                    break;
            }

            return suggestedFragment;
        }

        @Override
        public int getCount(){
            // This count must match the number of cases handled in getItem.
            return 4;
        }
    }
}
