/*
 * Runs the lite app under Robolectric and checks what a user meets from the first start onward. It
 * covers the drawer entries and page titles, the what's-new and about dialogs, the upgrade offer,
 * the ad banner, the help overlay and the language setting. CountingBilling shadows Billing in
 * every test, so purchase requests are only counted and isPro keeps answering false. The page test
 * restarts ABActivity and relies on what it stored, and the language test changes the default
 * Locale, which restoreLocale puts back after each test.
 */
package com.dranotro.tachoguardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dranotro.billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

/** The lite app: start, drawer and pages, about, upgrade, ads, help and language. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.CountingBilling.class)
public class StartTest {
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    /** The unpaid stand-in, counting the purchase flows it is asked for. */
    @Implements(Billing.class)
    public static class CountingBilling {
        /**
         * Static, so the test can read what the shadow instance counted; the test that checks it
         * resets it first.
         */
        static int purchaseFlows;

        @Implementation
        public void launchPurchaseFlow(Activity activity) {
            // Counts the request instead of running a purchase, so nothing is bought and the app
            // stays lite.
            purchaseFlows++;
        }
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static String title(ABActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void startShowsLiteFirstScreenWhatsNewAndTicks() {
        ABActivity activity = AppHost.startApp(2).get();

        assertEquals(Arrays.asList("Resting Time", "Driving Time", "Summary", "Log Editor", "Settings", "About", "Help",
                "Upgrade to Pro"), AppHost.texts(activity.findViewById(R.id.list_slidermenu)));
        // On the first start the drawer is open and the first page, Resting Time with its daily
        // rest, is shown.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.list_slidermenu)));
        assertEquals(activity.getString(R.string.app_name_lite), activity.getTitle().toString());
        assertTrue(AppHost.texts(activity.findViewById(R.id.container)).contains(activity.getString(R.string.Daily_Rest)));

        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.new_in_this_version_text), ((TextView) whatsNew.findViewById(R.id.about_text)).getText().toString());
        // The what's-new dialog names the app with its version, without the Lite word used in the
        // about dialog.
        assertEquals("TachoGuard Version 1.0", ((TextView) whatsNew.findViewById(R.id.about_version_text)).getText().toString());
        whatsNew.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(whatsNew.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("seen_upgrade_100314000", false));

        EUTimerService service = activity.getEUTimerServiceHelper().boundService;
        // Once the app has started, the bound service's drive timer is initialised and the service
        // is already in the foreground.
        assertTrue(service.euDriveTime.getInitialised());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pagesFollowSwipesAndTheDrawerAndTheLastPageIsRemembered() {
        ActivityController<ABActivity> controller = AppHost.startApp(1);
        ABActivity activity = controller.get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.tick(1);
        assertEquals("Driving Time", title(activity));
        // A swipe to page 1 also moves the drawer's checked item and the title to Driving Time.
        assertEquals(1, drawer.getCheckedItemPosition());

        AppHost.openFromDrawer(activity, R.string.Summary);
        assertEquals("Summary", title(activity));
        // Choosing Summary in the drawer moves the pager to that entry's position, 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        controller.pause().stop().destroy();
        // A fresh activity built after destroy gets no saved instance state, so coming back on
        // Summary shows the last page is kept by state the app stored itself.
        ABActivity again = Robolectric.buildActivity(ABActivity.class).setup().get();
        AppHost.tick(1);
        assertEquals("Summary", title(again));
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aboutShowsTheLiteVersionAndKeepsThePage() {
        ABActivity activity = AppHost.startApp(1).get();
        AppHost.openFromDrawer(activity, R.string.About);

        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("TachoGuard Lite Version 1.0", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().contains(activity.getString(R.string.about_message_lite).trim()));
        // Opening About shows a dialog without changing the current page or its title.
        assertEquals("Resting Time", title(activity));
    }

    @Test
    public void upgradeEntryAndImageLaunchThePurchaseFlowAndTheAppStaysLite() {
        CountingBilling.purchaseFlows = 0;
        ABActivity activity = AppHost.startApp(1).get();

        AppHost.openFromDrawer(activity, R.string.Upgrade_To_Pro);
        activity.findViewById(R.id.ivUpdateAdd).performClick();
        AppHost.tick(1);

        // One purchase flow from the drawer entry and one from the upgrade image, giving 2.
        assertEquals(2, CountingBilling.purchaseFlows);
        // With no purchase made, the pager keeps its three lite pages and the drawer still offers
        // the upgrade instead of the Planner.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(AppHost.texts(activity.findViewById(R.id.list_slidermenu)).contains("Planner"));
        assertTrue(AppHost.texts(activity.findViewById(R.id.list_slidermenu)).contains("Upgrade to Pro"));
    }

    @Test
    public void adsPlaceholderFillsTheBanner() {
        ABActivity activity = AppHost.startApp(1).get();
        assertEquals(Arrays.asList("Ad"), AppHost.texts(activity.findViewById(R.id.ivAds)));
        // A positive height shows the banner view was laid out, not only added.
        assertTrue(((ViewGroup) activity.findViewById(R.id.ivAds)).getChildAt(0).getHeight() > 0);
    }

    @Test
    public void helpOpensFromTheDrawer() {
        ABActivity activity = AppHost.startApp(1).get();
        AppHost.openFromDrawer(activity, R.string.Help);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.Help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Resting Time", title(activity));
        // The overlay dims its layer, cuts its four holes in it and draws it on the screen.
        HelpActivity.TransparentView overlay = (HelpActivity.TransparentView) ((ViewGroup) help.findViewById(R.id.rlHelpView)).getChildAt(0);
        Canvas screen = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(screen);
        // Concatenation writes the int literal in signed decimal, -1728053248, which is the form
        // the test expects in the screen canvas's description.
        assertTrue(shadowOf(screen).getDescription().contains("draw color " + 0x99000000));
        // Counted on the overlay's own layer canvas rather than the screen canvas it is drawn
        // onto.
        assertEquals(4, shadowOf(overlay.canvas).getCirclePaintHistoryCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The help dialog's positive button ends the help activity.
        assertTrue(help.isFinishing());
    }

    @Test
    public void languageSettingShowsTheAppInGermanAndDefaultInEnglish() {
        Context app = RuntimeEnvironment.getApplication();
        Configuration german = new Configuration(app.getResources().getConfiguration());
        german.setLocale(Locale.GERMAN);
        String restingTimeDe = app.createConfigurationContext(german).getString(R.string.Resting_Time);
        // Resolved through a German configuration and checked against English, so the later match
        // cannot pass on an untranslated string.
        assertFalse(restingTimeDe.equals("Resting Time"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "de").commit();
        ABActivity activity = AppHost.startApp(1).get();
        assertEquals(restingTimeDe, AppHost.texts(activity.findViewById(R.id.list_slidermenu)).get(0));
        assertEquals(restingTimeDe, title(activity));
        // Restores the default locale before the second start, so the German choice does not carry
        // into it.
        Locale.setDefault(locale);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "default").commit();
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        // Sets the application's resources to English, so the default language yields English text
        // whatever locale the run starts with.
        app.getResources().updateConfiguration(english, app.getResources().getDisplayMetrics());
        ABActivity again = Robolectric.buildActivity(ABActivity.class).setup().get();
        assertEquals("Resting Time", AppHost.texts(again.findViewById(R.id.list_slidermenu)).get(0));
    }
}
