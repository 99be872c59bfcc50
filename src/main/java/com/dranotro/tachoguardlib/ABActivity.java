/*
 * The app's main screen. It builds a navigation drawer whose entries depend on whether billing
 * reports the pro version, and it swaps the content fragment or opens a dialog or activity when an
 * entry is chosen. A timer runs once a second on the UI thread: it pushes the pro flag to the
 * bound timer service, sets or clears the screen-on window flags, and adds the upgrade price to
 * the drawer. onCreate must set up billing before anything else, because bPro decides the layout,
 * the forced preferences, the drawer entries and whether an options menu exists. Drawer positions
 * are indexes into navDrawerItems, while displayView switches on each entry's Screen id, so the
 * same position can mean different screens in lite and pro. lastSelectedPosition is shared by
 * displayView, updateDrawerInfo and onDestroy, which saves it so the next launch reopens that
 * page.
 */
package com.dranotro.tachoguardlib;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dranotro.ads.Ads;
import com.dranotro.billing.Billing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ABActivity extends AppCompatActivity {
	/**
	 * Set once in onCreate from billing.isPro() and never changed for the life of the activity; a
	 * later purchase is handled by the restart dialog in update().
	 */
	private boolean bPro = false;
	/**
	 * Read from the launch intent's "ju" extra; when set in the pro branch it switches the
	 * "enable_wtd" preference on.
	 */
	private boolean bJustUpgraded = false;
	/**
	 * True for a fixed set of language codes; it is passed to every TabbedActivity page that
	 * displayView creates.
	 */
	private boolean bReducedFont = false;

	/**
	 * Preference key holding a drawer list index, not a Screen id.
	 */
	private static final String LAST_NAV_POSITION = "last_nav_drawer_pos";

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private SharedPreferences prefs;

	// slide menu items
	private ArrayList<NavDrawerItem> navDrawerItems;
	/**
	 * Index of the drawer entry last shown. About and Help restore it so the highlight stays on
	 * the page behind them.
	 */
	private int lastSelectedPosition;
	/**
	 * Becomes true once the drawer has been opened or updateDrawerInfo has run; only then does
	 * onDestroy save the position.
	 */
	private boolean userSelected;

	private Timer autoUpdate;

	private Billing billing;

	/**
	 * Ids stored in each NavDrawerItem. They are not list positions: in the lite list PLANNER and
	 * WORKING are left out, so RESTING sits at index 0 and DRIVING at index 1.
	 */
	private static class Screen {
		static final int PLANNER = 0;
		static final int RESTING = 1;
		static final int DRIVING = 2;
		static final int WORKING = 3;
		static final int SUMMARY = 4;
		static final int LOG = 5;
		static final int SETTINGS = 6;
		static final int ABOUT = 7;
		static final int HELP = 8;
		static final int UPGRADE = 9;
	}

	private EUTimerServiceHelper euTimerServiceHelper;
	private SpeedAlarms speedAlarms;
	private AlertDialog updateAlert;

	/**
	 * Stays null in the lite branch; displayView and onDestroy test it before removing or adding
	 * it.
	 */
	private MenuProvider menuProvider; // not in free version

	private static final String GOING_TO_HELP = "going_to_help";

	/**
	 * Becomes true only when the OK button of the updates dialog is pressed. Leaving that dialog
	 * any other way shows it again on the next launch.
	 */
	private static final String SEEN_UPGRADE_TEXT = "seen_upgrade_100314000";

	// constructor
	public ABActivity() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The drawer toggle's state can only be synced here, after the activity state has been
		// restored, so this must not move into onCreate.
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locale and billing come first, because bPro, read just below, picks the layout and the
		// drawer entries.
		Utility.setLocale(getBaseContext());
		billing = new Billing(this);
		billing.create();

		bPro = billing.isPro();
		// Compares only the language part of the locale; for example, "de" gives true and "en"
		// gives false.
		bReducedFont = getResources().getConfiguration().locale.getLanguage().equals("pl") ||
				getResources().getConfiguration().locale.getLanguage().equals("ru") ||
				getResources().getConfiguration().locale.getLanguage().equals("es") ||
				getResources().getConfiguration().locale.getLanguage().equals("da") ||
				getResources().getConfiguration().locale.getLanguage().equals("pt") ||
				getResources().getConfiguration().locale.getLanguage().equals("de");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			Bundle extras = getIntent().getExtras(); // to see what we were launched from
			if(extras != null) {
				bJustUpgraded = extras.getBoolean("ju", false); //"ju" means just upgraded
			}
		} catch (Exception ignored) {}

		// On each lite launch the pro-only features are switched off in preferences, so values
		// left from a pro install cannot stay active.
		if(!bPro) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("enable_wtd", false);
			edit.putBoolean("enable_GPS_speed_monitor", false);
			edit.apply();

			setTitle(R.string.app_name_lite);
			setContentView(R.layout.activity_main_lite);

			Fragment fragment = new Ads(); // show the ads
			// The Ads fragment gets the "not_licesnsed" argument only when billing will not allow
			// an upgrade.
			if(!billing.upgradeAllowed()) {
				Bundle args = new Bundle();
				args.putString("not_licesnsed", getResources().getString(R.string.unlicensed_dialog_retry_body));
				fragment.setArguments(args);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.ivAds, fragment).commit();

			if(billing.upgradeAllowed()) {
				ImageView ivUpdateAdd = findViewById(R.id.ivUpdateAdd);

				ivUpdateAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						billing.launchPurchaseFlow(ABActivity.this);
					}
				});
			}
		}
		else {
			// Pro only. onPrepareMenu mirrors the service's multi-manning state into the checkbox.
			// Until the service is bound, boundService can throw, and the catch leaves the item
			// unchanged.
			menuProvider = new MenuProvider() {
				@Override
				public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
					// Add menu items to the fragment activity
					menuInflater.inflate(R.menu.activity_ab_options_menu, menu);
				}

				@Override
				public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
					// Handle the menu item
					return onItemSelected(menuItem);
				}

				@Override
				public void onPrepareMenu(@NonNull Menu menu) {
					try {
						MenuItem item = menu.findItem(R.id.menu_multi_manning);
						if (item != null) {
							item.setChecked(euTimerServiceHelper.boundService.euDriveTime.isMultiManningEnabled());
						}
					} catch (Exception ignored) {}
				}

				@Override
				public void onMenuClosed(@NonNull Menu menu) {
					MenuProvider.super.onMenuClosed(menu);
				}
			};

			if (bJustUpgraded) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("enable_wtd", true);
				edit.apply();
			}

			// if we can't use the GPS, because the permission's gone, disable it
			try {
				// Runtime permissions exist only from API 23. If location access was revoked, the
				// speed monitor preference is cleared so GPS is not started without it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Permission is not granted
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("enable_GPS_speed_monitor", false);
					edit.apply();
				}
			} catch (Exception ignored) {}

			setContentView(R.layout.activity_main);
		}

		// update EXISTING dual value prefs to link EditText values to existing settings
		updateDualTimePrefs();

		euTimerServiceHelper = new EUTimerServiceHelper(this);
		// boundService, used later by update() and the menu, is only usable after this binding
		// completes; isBound tells callers whether it has.
		euTimerServiceHelper.doBindService();

		// Add the buttons fragment by default
		FragmentManager fm = getSupportFragmentManager();
		// Checking for an existing fragment stops a second buttons fragment being added when the
		// activity is recreated, because the fragment manager restores the first one.
		if (fm.findFragmentById(R.id.buttons) == null) {
			FragmentTransaction transaction = fm.beginTransaction();
			ButtonsActivity buttonsActivity = new ButtonsActivity();
			transaction.add(R.id.buttons, buttonsActivity);
			transaction.commit();
		}

		if(bPro) {
			speedAlarms = new SpeedAlarms(this); // handles speed alarms
		}

		mTitle = mDrawerTitle = getTitle();

		// slide menu items
		mDrawerLayout = findViewById(R.id.drawer_layout);

		mDrawerList = findViewById(R.id.list_slidermenu);

		// The order of these additions fixes the drawer positions. Pro: Planner 0, Resting 1,
		// Driving 2, Working 3, Summary 4, Log 5, Settings 6, About 7, Help 8. Lite: Resting 0
		// through Help 6, then Upgrade 7 when allowed.
		navDrawerItems = new ArrayList<>();

		if(bPro) {
			navDrawerItems.add(new NavDrawerItem(Screen.PLANNER,
					getResources().getString(R.string.Planner),
					ContextCompat.getColor(this, R.color.grey),
					false));
		}

		navDrawerItems.add(new NavDrawerItem(Screen.RESTING,
				getResources().getString(R.string.Resting_Time),
				ContextCompat.getColor(this, R.color.rest),
				false));

		navDrawerItems.add(new NavDrawerItem(Screen.DRIVING,
				getResources().getString(R.string.Driving_Time),
				ContextCompat.getColor(this, R.color.drive),
				false));

		if (bPro) {
			navDrawerItems.add(new NavDrawerItem(Screen.WORKING,
					getResources().getString(R.string.Working_Time),
					ContextCompat.getColor(this, R.color.other),
					false));
		}

		navDrawerItems.add(new NavDrawerItem(Screen.SUMMARY,
				getResources().getString(R.string.Summary),
				ContextCompat.getColor(this, R.color.grey),
				false));

		navDrawerItems.add(new NavDrawerItem(Screen.LOG,
				getResources().getString(R.string.Log_Editor),
				ContextCompat.getColor(this, R.color.grey),
				false));

		// settings and about
		navDrawerItems.add(new NavDrawerItem(Screen.SETTINGS,
				getResources().getString(R.string.Settings),
				ContextCompat.getColor(this, R.color.red),
				true));
		navDrawerItems.add(new NavDrawerItem(Screen.ABOUT,
				getResources().getString(R.string.About),
				ContextCompat.getColor(this, R.color.red),
				false));
		navDrawerItems.add(new NavDrawerItem(Screen.HELP,
				getResources().getString(R.string.Help),
				ContextCompat.getColor(this, R.color.red),
				false));

		// Added last so the other positions do not depend on whether upgrading is allowed.
		if(!bPro && billing.upgradeAllowed()) {
			navDrawerItems.add(new NavDrawerItem(Screen.UPGRADE,
					getResources().getString(R.string.Upgrade_To_Pro),
					ContextCompat.getColor(this, R.color.red),
					false)); // add an upgrade item if we can
		}

		NavDrawerListAdapter adapter = new NavDrawerListAdapter(this, navDrawerItems);

		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The toggle swaps the bar title between the page title and the drawer title, drawn in
		// grey through HTML; the catch falls back to plain text.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				try {
					getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#bdbdbd\">" + String.valueOf(mTitle) + "</font>"));
				} catch(Exception e) {
					getSupportActionBar().setTitle(mTitle);
				}

				supportInvalidateOptionsMenu();

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				try {
					getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#bdbdbd\">" + String.valueOf(mDrawerTitle) + "</font>"));
				} catch(Exception e) {
					getSupportActionBar().setTitle(mDrawerTitle);
				}

				// Opening the drawer counts as the user choosing, so the current page will be
				// saved in onDestroy.
				userSelected = true;

				supportInvalidateOptionsMenu();

			}
		};

		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// display the first page / last stored page
		int pos = prefs.getInt(LAST_NAV_POSITION, -1);

		// -1 means nothing has been saved yet: the first entry is shown and the drawer is opened
		// so the menu is visible.
		if(pos == -1) {
			displayView(0);
			mDrawerLayout.openDrawer(mDrawerList); // open the list
		} else {
			// if we're an upgraded pro version and the current item is the upgrade one then set to planner instead
			displayView(navDrawerItems.get(pos).getId() == Screen.UPGRADE ? 0 : pos);
		}

		autoUpdate = new Timer();
		// TimerTask runs on a background thread, so the work is posted to the UI thread. The first
		// run is immediate, then it repeats every 1000 ms until onDestroy cancels it.
		autoUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						update();
					}
				});
			}
		}, 0, 1000);

		try {
			if(!prefs.getBoolean(SEEN_UPGRADE_TEXT, false)) {
				showUpdates();
			}
		} catch (Exception ignored) {}

	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	private void displayView(int position) {
		// Picks what to do from the entry's Screen id. Tab pages and the log editor become the
		// content fragment; Settings and Help start an activity; About and Upgrade open a dialog
		// or flow. position may be changed so the drawer highlight and lastSelectedPosition end on
		// a page entry.
		Fragment fragment = null;
		int id = navDrawerItems.get(position).getId(); // use the id, not the position since upgrade may have two positions
		Intent intent = null;

		switch (id) {
			// Every tab page gets its drawer position, not its Screen id, so TabbedActivity sees
			// different numbers for the same page in lite and pro.
			case Screen.PLANNER:
				fragment = TabbedActivity.newInstance(position, bPro, bReducedFont);
				mTitle = getResources().getString(R.string.Planner);
				break;
			case Screen.RESTING:
				fragment = TabbedActivity.newInstance(position, bPro, bReducedFont);
				mTitle = getResources().getString(R.string.Resting_Time);
				break;
			case Screen.DRIVING:
				fragment = TabbedActivity.newInstance(position, bPro, bReducedFont);
				mTitle = getResources().getString(R.string.Driving_Time);
				break;
			case Screen.WORKING:
				fragment = TabbedActivity.newInstance(position, bPro, bReducedFont);
				mTitle = getResources().getString(R.string.Working_Time);
				break;
			case Screen.SUMMARY:
				fragment = TabbedActivity.newInstance(position, bPro, bReducedFont);
				mTitle = getResources().getString(R.string.Summary);
				break;
			case Screen.ABOUT:
				about(); // show the about dialog
				position = lastSelectedPosition; // return to previous page afterwards
				break;
			case Screen.HELP: {
				intent = new Intent(this, HelpActivity.class);
				position = lastSelectedPosition; // return to previous page afterwards
				break;
			}
			// After opening Settings, the highlight goes to index 0 rather than back to the
			// previous page.
			case Screen.SETTINGS:
				intent = new Intent(this, PreferencesActivity.class);
				intent.putExtra("pv", bPro);
				position = 0;
				break;
			case Screen.LOG:
				// Picking Log again while it is already shown does nothing, so its state is kept.
				// fragment stays null and the title does not change.
				if(navDrawerItems.get(lastSelectedPosition).getId() != Screen.LOG) {
					fragment = new LogEditorFragment();
					mTitle = getResources().getString(R.string.Log_Editor);
				}
				break;

			case Screen.UPGRADE:
				billing.launchPurchaseFlow(this);
				position = 0; // return to the first page afterwards
				break;

			// Reached only if an item carries an id not listed here. It falls back to the first
			// page for the current version.
			default:
				if(bPro) {
					fragment = TabbedActivity.newInstance(0, true, bReducedFont);
					mTitle = getResources().getString(R.string.Planner);
				} else {
					fragment = TabbedActivity.newInstance(0, false, bReducedFont);
					mTitle = getResources().getString(R.string.Resting_Time);
				}
				break;
		}


		// re-attach the menu (try/catch for activity lifecycle events)
		if(menuProvider != null) { // not in lite version
			try {
				// Removing first stops the same provider being registered twice. It is then left
				// off whenever the page title contains "Log", so the log editor shows no
				// multi-manning menu.
				removeMenuProvider(menuProvider);
			} catch (Exception ignored) {}

			try {
				if (!mTitle.toString().contains("Log")) {
					addMenuProvider(menuProvider);
				}
			} catch(Exception ignored) {}
		}

		// A fragment and an intent are never both set; About and Upgrade set neither and only move
		// the highlight.
		if(fragment != null) {

			// update the main content by replacing fragments
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			fragmentTransaction.replace(R.id.container, fragment);
			fragmentTransaction.commit();

			// update selected item and title, then close the drawer
			try {
				getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#bdbdbd\">" + mTitle + "</font>"));
			} catch(Exception e) {
				getSupportActionBar().setTitle(mTitle);
			}

		} else if (intent != null) {
			startActivity(intent);
		}

		// update selected item, then close the drawer
		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);
		mDrawerLayout.closeDrawer(mDrawerList);
		// Records position after any change made in the switch, so About or Help leaves
		// lastSelectedPosition as it was.
		lastSelectedPosition = position;
	}

	/**
	 * Formats a millisecond time with the given pattern, in UTC when convertToUTC is set. Example:
	 * time 0, "HH:mm", true gives "00:00".
	 */
	public static String getDate(long time, String dateFormat, boolean convertToUTC)
	{
		// Just produces a formatted date and time. dateFormat is the string format. For example, h:MM
		// convertToUTC is true if we want a date converted to UTC time.

		DateFormat df = new SimpleDateFormat(dateFormat);

		// Get the date.
		if(convertToUTC) {
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		return df.format(cal.getTime());
	}

	private void about() {
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.about_dialog);

		dialog.setTitle(getResources().getString(R.string.About) + " " + getResources().getString(R.string.app_name));

		// Stays empty if the package lookup fails, so the dialog then shows the label with no
		// version number.
		String strVersion = "";
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvVersion = dialog.findViewById(R.id.about_version_text);
		tvVersion.setText((bPro ? getResources().getString(R.string.app_name) :
						getResources().getString(R.string.app_name_lite)) + " " + getResources().getString(R.string.Version) +
						" " + strVersion);

		TextView tv = dialog.findViewById(R.id.about_text);
		// The lite notice is inserted between the main text and the contact text only when bPro is
		// false.
		tv.setText(getResources().getString(R.string.about_message_main) +
				(!bPro ? getResources().getString(R.string.about_message_lite) : "") +
				getResources().getString(R.string.about_message_contact) +
				getResources().getString(R.string.about_message_disclaimer));

		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Called from the menu provider. Multi-manning flips the checkbox and passes the new state to
	 * the service; it returns true even if the service call throws. Other items return false so
	 * the default handling runs.
	 */
	private boolean onItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_multi_manning) {
			try {
				item.setChecked(!item.isChecked());
				euTimerServiceHelper.boundService.euDriveTime.enableMultiManning(item.isChecked());
			} catch (Exception ignored) {}

			return true;
		}

		return false;
	}

	/**
	 * Reuses the About layout to show the "new in this version" text.
	 */
	private void showUpdates() {
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.about_dialog);

		dialog.setTitle(getResources().getString(R.string.new_in_this_version));

		String strVersion = "";
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvVersion = dialog.findViewById(R.id.about_version_text);
		tvVersion.setText(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.Version) +
						" " + strVersion);

		TextView tv = dialog.findViewById(R.id.about_text);
		tv.setText(getResources().getString(R.string.new_in_this_version_text));

		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);

		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(SEEN_UPGRADE_TEXT, true);
					edit.apply();
				} catch (Exception ignored) {}

				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * called periodically
	 * */
	private void update() {
		// Every failure in this block is swallowed, for example when speedAlarms or the service is
		// unavailable. The window flags then stay as they were until a later tick succeeds.
		try {
			if(euTimerServiceHelper.isBound) {
				// deal with cached setting from preference screen
				euTimerServiceHelper.boundService.setPro(bPro);
			}

			// The screen is kept on while a speed alarm is active, or while the bound service's
			// GPS reader is enabled and "keep_screen_on" is set (true by default).
			if(speedAlarms.isInAlarm() ||
					(euTimerServiceHelper.isBound && euTimerServiceHelper.boundService.gpsReader.enabled() && prefs.getBoolean("keep_screen_on", true))
			)
			{
				Window window = getWindow();
				// Flags are added only when some of the four are missing. For example, with only
				// KEEP_SCREEN_ON set, the masked value differs from the full mask, so addFlags
				// runs; otherwise the window is left untouched each second.
				if((window.getAttributes().flags &
						(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)) !=
						(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON))
				{
					// keep the screen on
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			}
			else {
				// screen no longer needs to be kept on
				Window window = getWindow();
				// Clears all four flags as soon as any one of them is still set.
				if ((window.getAttributes().flags &
						(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)) != 0) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			}
		} catch (Exception ignored) {}

		// if we should be free, but somehow got locked, show warning
		try {
			// updateAlert is never reset to null, so this dialog is built at most once per
			// activity. Dismissing it restarts the app, which then reads the purchase as pro.
			if(!bPro && billing.isPurchased() && updateAlert == null) {
				// show upgrade message
				updateAlert = new AlertDialog.Builder(this).create();
				updateAlert.setTitle((billing.upgradeAllowed() ?
						getResources().getString(R.string.upgrade_dialog_title) :
						getResources().getString(R.string.license_validated)));
				updateAlert.setMessage(getResources().getString(R.string.upgrade_dialog_text));

				updateAlert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK), (DialogInterface.OnClickListener) null);

				final ABActivity context = this;

				updateAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Utility.restartApp(context, true);
					}
				});

				updateAlert.show();
			}

		} catch (Exception ignored) {}

		// reset the upgrade text if we're dealing with the price
		try {
			if(!bPro) {
				String price = billing.getPrice();
				// An empty price means none has arrived yet. The drawer entry is found by its
				// text; once the price is appended, the contains check stops it being set again
				// each tick.
				if(price.length() > 0) {
					ArrayList<View> found = new ArrayList<View>();
					mDrawerList.findViewsWithText(found, getResources().getString(R.string.Upgrade_To_Pro), View.FIND_VIEWS_WITH_TEXT);

					if(found.size() == 1) {
						TextView title = (TextView) found.get(0);

						if(!title.getText().toString().contains(price)) {
							// the price just arrived, update to include it in the title
							Log.d("AB", "setting price " + price);
							title.setText(getResources().getString(R.string.Upgrade_To_Pro) + " - " + price);
						}
					}

				}
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onResume() {
		super.onResume();

		// see if we're coming back from help activity and need to close the drawer
		if(prefs.getBoolean(GOING_TO_HELP, false)) { // see if we were going to the help screen
			// Clears the one-shot GOING_TO_HELP flag after closing the drawer, so later resumes do
			// not close it again.
			mDrawerLayout.closeDrawer(mDrawerList); // close the drawer
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(GOING_TO_HELP, false); // clear the flag
			edit.apply();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the timer, the alarms and the service binding first, so update() and the menu stop
		// using them once the activity is gone.
		super.onDestroy();

		try {
			if(menuProvider != null) {
				removeMenuProvider(menuProvider);
			}
		} catch (Exception ignored) {}

		if(autoUpdate != null) {
			autoUpdate.cancel();
		}

		if(bPro && speedAlarms != null) {
			speedAlarms.onDestroy(); // kill the speed alarms
		}

		if(euTimerServiceHelper != null) {
			euTimerServiceHelper.doUnbindService();
		}

		// Saves the position only if the user chose a page, so a launch where nothing was chosen
		// keeps the saved value or the first-launch state.
		if(userSelected) {
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit()
					.putInt(LAST_NAV_POSITION, lastSelectedPosition)
					.apply();
		}

		billing.destroy();

		if(updateAlert != null) {
			updateAlert.dismiss();
		}
	}

	// resets the drawer selection and title
	public void updateDrawerInfo(int position, String title)
	{
		// For other code that changes the page itself: it moves the highlight and title, and marks
		// the position as user-chosen so onDestroy saves it.
		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);

		try {
			getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#bdbdbd\">" + title + "</font>"));
		} catch(Exception e) {
			getSupportActionBar().setTitle(title);
		}

		mDrawerLayout.closeDrawer(mDrawerList);

		mTitle = title;
		lastSelectedPosition = position;
		userSelected = true;
	}

	public EUTimerServiceHelper getEUTimerServiceHelper() {
		return euTimerServiceHelper;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		return mDrawerToggle.onOptionsItemSelected(item) ||
				super.onOptionsItemSelected(item);
	}

	private void updateDualTimePrefs() {
		// Moves old single-number settings into split keys and removes each old key, so every
		// conversion runs only once. Example: a stopped delay of 125 seconds becomes mins 2 and
		// secs 5; a working week of 172800 seconds becomes hours 48 and mins 0.
		int stoppedDelay = prefs.getInt("gps_stopped_delay", -1);
		int movingDelay = prefs.getInt("gps_moving_delay", -1);
		int wtd = prefs.getInt("wtd_current_average_working_week", -1); // in seconds

		if(stoppedDelay >= 0) {
			// we need to convert to minutes and seconds
			int secs = stoppedDelay % 60;
			int mins = (stoppedDelay / 60) % 60;

			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("gps_stopped_delay_mins", mins);
			edit.putInt("gps_stopped_delay_secs", secs);
			edit.remove("gps_stopped_delay");
			edit.apply();
		}

		if(movingDelay >= 0) {
			// we need to convert to minutes and seconds
			int secs = movingDelay % 60;
			int mins = (movingDelay / 60) % 60;

			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("gps_moving_delay_mins", mins);
			edit.putInt("gps_moving_delay_secs", secs);
			edit.remove("gps_moving_delay");
			edit.apply();
		}

		if(wtd >= 0) {
			// we need to convert to hours and minutes
			int mins = (wtd / 60) % 60;
			int hours = ((wtd / 60) / 60) % 60;

			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("wtd_current_average_working_week_hours", hours);
			edit.putInt("wtd_current_average_working_week_mins", mins);
			edit.remove("wtd_current_average_working_week");
			edit.apply();
		}
	}
}
