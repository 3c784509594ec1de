// Stand-in for HoloEverywhere 2.x's org.holoeverywhere.app.TabSwipeFragment, which no registry
// serves: only the members this app calls. A row of tab buttons sits above a support ViewPager;
// a tap on a tab and a swipe of the pager both select the tab and call the listener.
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;

public abstract class TabSwipeFragment extends Fragment {
    private final List<CharSequence> mTitles = new ArrayList<CharSequence>();
    private final List<Class<? extends android.support.v4.app.Fragment>> mClasses =
            new ArrayList<Class<? extends android.support.v4.app.Fragment>>();
    private LinearLayout mTabs;
    private ViewPager mPager;
    private TabSwipeInterface.OnTabSelectedListener mListener;

    /** Adds the tabs with addTab; their order gives their positions. */
    public abstract void onHandleTabs();

    public void addTab(CharSequence title, Class<? extends android.support.v4.app.Fragment> fragmentClass) {
        mTitles.add(title);
        mClasses.add(fragmentClass);
    }

    public void setOnTabSelectedListener(TabSwipeInterface.OnTabSelectedListener listener) {
        mListener = listener;
    }

    public Tabber addonTabber() {
        return new Tabber();
    }

    public class Tabber {
        public int getCurrentTab() {
            return mPager.getCurrentItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitles.clear();
        mClasses.clear();
        onHandleTabs();
        Context context = getSupportActivity();
        mTabs = new LinearLayout(context);
        for (int i = 0; i < mTitles.size(); i++) {
            final int position = i;
            Button tab = new Button(context);
            tab.setText(mTitles.get(i));
            tab.setSingleLine();
            tab.setPadding(0, tab.getPaddingTop(), 0, tab.getPaddingBottom());
            tab.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
            // The selected tab's title is blue, the others dark grey.
            tab.setTextColor(new android.content.res.ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
                    new int[] {0xFF0077CC, 0xFF333333}));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position, false);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        mTabs.getChildAt(0).setSelected(true);
        mPager = new ViewPager(context);
        // A fixed id: the pager's fragments are kept under it and found again after a restart.
        mPager.setId(android.R.id.tabcontent);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mTabs.getChildCount(); i++) {
                    mTabs.getChildAt(i).setSelected(i == position);
                }
                if (mListener != null) {
                    mListener.onTabSelected(position);
                }
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mTabs, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    /**
     * The pages are fragments of the activity's manager (support-v4 r7 has no child fragments), so
     * the adapter is set once the pager is in the activity's view tree.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public int getCount() {
                return mClasses.size();
            }

            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                return android.support.v4.app.Fragment.instantiate(getActivity(), mClasses.get(position).getName());
            }
        });
    }
}
