/*
 * Static helpers for four jobs. One checks that the current year and month fall in a fixed window,
 * and one checks the app's signing certificates against a fixed hash value. One restarts the app
 * by scheduling ABActivity and then ending the process. The last applies the language saved in
 * default shared preferences.
 */
package com.dranotro.tachoguardlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class Utility {

    private static int get1() {
        return 3425473;
    }

    private static int get2() {
        return -1007224150;
    }

    /**
     * True only in the last month of one fixed year or any month of the next; Calendar.MONTH is
     * zero-based, so the comparison uses the named constant.
     */
    public static boolean getValidDate() {

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        return  (year == 2022 && month >= Calendar.DECEMBER) ||
                (year == 2023);
    }

    /**
     * Returns true at the first signature whose hashCode equals the sum of the two constants; a
     * missing package or no match gives false.
     */
    public static boolean getValidity(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for(Signature sig : pi.signatures)
                if(sig.hashCode() == get1() + get2())
                    return true;
        } catch (PackageManager.NameNotFoundException ignored) { }

        return false;
    }

    /**
     * The alarm is registered before System.exit so the activity is launched about one second
     * after the process ends; any exception is only logged and the process keeps running.
     */
    public static void restartApp(Context context, boolean justUpgraded)
    {
        try {
            Intent i = new Intent(context, ABActivity.class);
            if(justUpgraded)
                i.putExtra("ju", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi;
            // Android 12 and later require a mutability flag; CANCEL_CURRENT replaces an earlier
            // intent with request code 123456 so the new extras apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pi = PendingIntent.getActivity(context, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pi = PendingIntent.getActivity(context, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
            System.exit(0);
        } catch (Exception e) {
            Log.d("Utility", "restart exception "+e.getMessage());
        }
    }

    /**
     * No stored value, or any value containing "default", keeps the system locale. Otherwise the
     * value becomes the language of the JVM default locale and of the context's resources, and
     * failures are ignored.
     */
    public static void setLocale(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lang = prefs.getString("language", "default");

            if (!lang.contains("default")) {
                Locale miLocale = new Locale(lang);
                Locale.setDefault(miLocale);
                Configuration config = context.getResources().getConfiguration();
                config.locale = miLocale;
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        } catch (Exception ignored) {  }
    }
}
