package com.dranotro.tachoguardlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out, shared by the start and the tests: Robolectric's
 * bindService does not create the app's own service, so EUTimerService is created here, its
 * binder handed to bindService, and its onStartCommand called as Android does after startService.
 * DataDirectory below stands in for the data directory's link to the app's databases.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Android's data directory, where data/<package>/databases is the app's own databases folder
     * (DataBackup copies the log from there); Robolectric keeps that folder elsewhere, so here it
     * is linked in. Set for every run in robolectric.properties.
     */
    @Implements(Environment.class)
    public static class DataDirectory extends ShadowEnvironment {

        @Implementation
        protected static File getDataDirectory() throws IOException {
            Application app = RuntimeEnvironment.getApplication();
            File databases = app.getDatabasePath("TachoGuard").getParentFile();
            File data = new File(databases.getParentFile(), "data-directory");
            File link = new File(data, "data/" + app.getPackageName() + "/databases");
            if (!link.exists()) {
                databases.mkdirs();
                link.getParentFile().mkdirs();
                Files.createSymbolicLink(link.toPath(), databases.toPath());
            }
            return data;
        }
    }

    public static EUTimerService startService() {
        Application app = RuntimeEnvironment.getApplication();
        EUTimerService service = Robolectric.buildService(EUTimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EUTimerService.class), service.onBind(null));
        service.onStartCommand(null, 0, 1);
        return service;
    }

    /** Starts the service and ABActivity as the launcher does, then lets them tick. */
    public static ActivityController<ABActivity> startApp(int seconds) {
        startService();
        ActivityController<ABActivity> controller = Robolectric.buildActivity(ABActivity.class).setup();
        tick(seconds);
        return controller;
    }

    /**
     * Lets the service's one-second tick (on the main looper's clock) and the pages' one-second
     * timers (java.util.Timer, on the real clock) run for some seconds.
     */
    public static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Opens a page or dialog from the drawer, as a tap on the entry with this title does. */
    public static void openFromDrawer(ABActivity activity, int titleId) {
        ListView list = activity.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getCount(); i++) {
            if (((NavDrawerItem) list.getItemAtPosition(i)).getTitle().equals(activity.getString(titleId))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                tick(1);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + activity.getString(titleId));
    }

    /**
     * The app's service, its EUDriveTime brought to a whole minute ahead of the real clock, so that
     * the minutes passed with passMinutes start on a minute boundary and the real ticks leave them.
     */
    public static EUTimerService clockedService(ABActivity activity) {
        EUTimerService service = activity.getEUTimerServiceHelper().boundService;
        service.euDriveTime.update((System.currentTimeMillis() / 60000 + 2) * 60000);
        return service;
    }

    /**
     * Lets minutes pass for the service's EUDriveTime, which applies a new activity at the next
     * minute and then counts it: the service's own update, ahead of the real clock.
     */
    public static void passMinutes(EUTimerService service, int minutes) {
        service.euDriveTime.update(service.euDriveTime.getLastParseTime() + minutes * 60000L);
    }

    /** The texts of the shown TextViews and progress bars under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof TextProgressBar && ((TextProgressBar) view).getText().length() > 0) {
            texts.add(((TextProgressBar) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
