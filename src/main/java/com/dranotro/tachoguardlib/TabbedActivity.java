/*
 * Hosts a ViewPager of tab fragments. The pro flag passed to newInstance decides the number and
 * order of pages (5 or 3), and getItem, getCount and getPageTitle must agree on that order. Each
 * page receives the reduced-font flag, and every page change is reported to the hosting
 * ABActivity.
 */
package com.dranotro.tachoguardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabbedActivity extends Fragment
{
	public static final String ARG_REDUCED_FONT = "ReducedFont";
	private static final String ARG_START_PAGE = "StartPage";
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private int startPage = 0;
	private boolean bPro = false;
	private boolean bReducedFont = false;

	/**
	 * Stores reduced font under the literal key "ARG_REDUCED_FONT", not under the constant's value
	 * "ReducedFont". onCreate reads the same literal; pages are given the flag under the constant.
	 */
	public static TabbedActivity newInstance(int nStartPage, boolean bPro, boolean bReducedFont)
	{
		TabbedActivity fragment = new TabbedActivity();

		Bundle args = new Bundle();
		args.putInt(ARG_START_PAGE, nStartPage);
		args.putBoolean("pv", bPro);
		args.putBoolean("ARG_REDUCED_FONT", bReducedFont);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If no arguments were set, getInt on null throws and is caught, leaving the defaults:
		// page 0, non-pro, normal font.
		try
		{
			Bundle bundle = this.getArguments();
			startPage = bundle.getInt(ARG_START_PAGE);
			bPro = bundle.getBoolean("pv", false);
			bReducedFont = bundle.getBoolean("ARG_REDUCED_FONT", false);
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_tabbed, container, false);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setCurrentItem(startPage);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			// Assumes the host is an ABActivity and passes it the page index and title.
			@Override
			public void onPageSelected(int position)
			{
				((ABActivity) getActivity()).updateDrawerInfo(position, mViewPager.getAdapter().getPageTitle(position).toString());
			}
		});

		return rootView;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the
	 * sections/tabs/pages.
	 */
	class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * The default branch covers position 0 and any unexpected index. Pro order is Planner,
		 * Rest, Drive, Work, Summary; otherwise it is Rest, Drive, Summary.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;

			if(bPro)
			{
				switch(position)
				{
					default:
					fragment = new PlannerActivity();
					break;

					case 1:
					fragment = new RestActivity();
					break;

					case 2:
					fragment = new DriveActivity();
					break;

					case 3:
					fragment = new WorkActivity();
					break;

					case 4:
					fragment = new SummaryActivity();
					break;
				}
			}
			else
			{
				switch(position)
				{
					default:
					fragment = new RestActivity();
					break;

					case 1:
					fragment = new DriveActivity();
					break;

					case 2:
					fragment = new SummaryActivity();
					break;
				}
			}

			// Each page reads this flag under ARG_REDUCED_FONT.
			Bundle args = new Bundle();
			args.putBoolean(ARG_REDUCED_FONT, bReducedFont);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Must match the number of pages getItem and getPageTitle handle for each mode.
			return bPro ? 5 : 3;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Titles follow the same position order as getItem, so the title reported to the
			// drawer matches the page shown.
			if(bPro)
			{
				switch(position)
				{
					default:
					return getResources().getString(R.string.Planner);

					case 1:
					return getResources().getString(R.string.Resting_Time);

					case 2:
					return getResources().getString(R.string.Driving_Time);

					case 3:
					return getResources().getString(R.string.Working_Time);

					case 4:
					return getResources().getString(R.string.Summary);
				}
			}
			else
			{
				switch(position)
				{
					default:
					return getResources().getString(R.string.Resting_Time);

					case 1:
					return getResources().getString(R.string.Driving_Time);

					case 2:
					return getResources().getString(R.string.Summary);
				}
			}
		}
	}
}
