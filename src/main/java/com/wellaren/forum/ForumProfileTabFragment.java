/*
 * Shows three tabs for one forum user in a ViewPager: the profile, topics the user started, and
 * topics the user replied to. onViewCreated reads the module id, user name and user id from the
 * arguments, styles the PagerSlidingTabStrip from the theme's action bar color, and attaches a
 * ProfilePagerAdapter. The adapter passes those three values on to each page fragment it creates.
 */
package com.wellaren.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumTypes;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.util.ColorUtils;
import com.wellaren.view.PagerSlidingTabStrip;
import com.wellaren.web.BaseFragment;
import com.learn.english.myanmar.R;

public final class ForumProfileTabFragment extends BaseFragment {

    protected ApplicationContext applicationContext;
	/**
	 * Passed unchanged to every page; null when the argument is absent.
	 */
	private String userName;
	private String userId;
	private ForumSession session;
    private ViewPager pager;
	private ProfilePagerAdapter pagerAdapter;
	private long moduleId;
    private PagerSlidingTabStrip tabStrip;
	
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		 return inflater.inflate(R.layout.forum_profile_tab, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// If reading the arguments fails, the error is logged and the pages are still created with
		// moduleId 0 and null user values.
		try {
			final Bundle args = this.getArguments(); 
			moduleId = args.getLong("ARG_MODULE_ID"); 
			userName = args.getString("ARG_USER_NAME"); 
			userId = args.getString("ARG_USER_ID"); 
			this.session = applicationContext.accountStore.getSession(moduleId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		
		tabStrip = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
		// Tab background is the action bar color adjusted by ColorUtils with factor 0.1.
		tabStrip.setBackgroundColor(ColorUtils.adjustColor(Color.parseColor(applicationContext.config.theme.ActionBarBgColor), 0.1));
		tabStrip.setIndicatorColor(0xFF96AA39); 
		tabStrip.setIndicatorHeight(8); 
		// Tab text uses the contrast color of the action bar, like the refresh icon in
		// ForumProfileFragment.
		tabStrip.setTextColor(ColorHelper.getContrastColor(Color.parseColor(applicationContext.config.theme.ActionBarBgColor))); 
		tabStrip.setUnderlineColor(Color.TRANSPARENT); 
		tabStrip.setUnderlineHeight(0); 
		tabStrip.setDividerColor(Color.TRANSPARENT); 
		tabStrip.setDividerPadding(0);
		tabStrip.setAllCaps(true);
		
        pager = (ViewPager) view.findViewById(R.id.pager);
        // ViewPager raises a limit below 1 to 1, so the neighbouring page is still kept alive.
        pager.setOffscreenPageLimit(0);
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
        
		// 4 dp converted to pixels for this screen; at a density of 2.0 the margin is 8 px.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
       
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override
	            public void onPageSelected(int position) {
	            	
	            }

	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            }

	            @Override
	            public void onPageScrollStateChanged(int state) {

	            }
	        });
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated( savedInstanceState );
	}

	/**
	 * Titles and getItem use the same positions: 0 profile, 1 started by, 2 replies.
	 */
	public final class ProfilePagerAdapter extends FragmentPagerAdapter {
    	 
        /**
         * Built with the outer fragment's getString when the adapter is constructed, so that
         * fragment must already be attached, as it is in onViewCreated.
         */
        private final String[] titles = {
        			ForumProfileTabFragment.this.getString(R.string.profile),
        			ForumProfileTabFragment.this.getString(R.string.started_by),
        			ForumProfileTabFragment.this.getString(R.string.replies)};
 
        public ProfilePagerAdapter(final FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public final CharSequence getPageTitle(int position) {
            return titles[position];
        }
 
        @Override
        public final int getCount() {
            return titles.length;
        }
        
        @Override
        public final Fragment getItem(int position) {
        	// Positions 1 and 2 differ only in ARG_DISPLAY_MODE; position 0 and any other value
        	// give the profile page.
        	if (position == 1) {
        		ForumUserTopicsFragment fragment = new ForumUserTopicsFragment();
        		final Bundle bundle = new Bundle();
        		bundle.putLong("ARG_MODULE_ID", moduleId);
        		bundle.putString("ARG_USER_NAME", userName);
        		bundle.putString("ARG_USER_ID", userId);
        		bundle.putSerializable("ARG_DISPLAY_MODE", ForumTypes.DisplayMode.StartedBy);
                fragment.setArguments(bundle); 
                // Each page fragment is marked to keep its instance across configuration changes.
                fragment.setRetainInstance(true);
                return fragment;
        	}
        	else if(position == 2) {
         		ForumUserTopicsFragment fragment = new ForumUserTopicsFragment();
        		final Bundle bundle = new Bundle();
        		bundle.putLong("ARG_MODULE_ID", moduleId);
        		bundle.putString("ARG_USER_NAME", userName);
        		bundle.putString("ARG_USER_ID", userId);
        		bundle.putSerializable("ARG_DISPLAY_MODE", ForumTypes.DisplayMode.RepliedBy);
                fragment.setArguments(bundle); 
                fragment.setRetainInstance(true);
                return fragment;
        	}
        	else
        	{
        		// The profile page gets no display mode, only the module and user arguments.
        		ForumProfileFragment fragment = new ForumProfileFragment();
        		final Bundle bundle = new Bundle();
        		bundle.putLong("ARG_MODULE_ID", moduleId);
        		bundle.putString("ARG_USER_NAME", userName);
        		bundle.putString("ARG_USER_ID", userId);
                fragment.setArguments(bundle); 
                fragment.setRetainInstance(true);
                return fragment;
        	}	
        }
    }
}
