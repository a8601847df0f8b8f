/*
 * Holds shared helpers for role detection, price formatting, access checks and app restart. Every
 * instance writes its Context into the static field c, so all methods use the Context given most
 * recently.
 */
package com.elmero.melkyabikaraj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class helper {
    public static Context c;

    public helper(Context c) {
        helper.c = c;
    }

    /**
     * Admin if the login store has a mobile number, else consultant if loginUser has a token, else
     * an empty string.
     */
    public String adminOrMoshaver() {
        SharedPreferences login = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        if (login.getString("mobile", "").length() > 0) {
            return "admin";
        }

        SharedPreferences loginUser = c.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        if (loginUser.getString("token", "").length() > 0) {
            return "moshaver";
        }

        return "";
    }

    /**
     * Strips commas, parses a long and regroups with US separators, e.g. "1500000" becomes
     * "1,500,000"; non-numeric input returns "".
     */
    public String toprice(String val) {
        try {
            long longVal = 0;
            if (val.contains(",")) {
                longVal = Long.parseLong(val.replaceAll(",", ""));
            } else {
                longVal = Long.parseLong(val);
            }
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            format.applyPattern("#,###,###,###");
            return format.format(longVal);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return "";
    }

    /**
     * True when the stored access string contains moavez as a substring, or whenever an admin
     * mobile is stored.
     */
    public boolean dasresi(String moavez) {
        SharedPreferences moshaverDaseresi = c.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        if (moshaverDaseresi.getString("dasresiha", "").contains(moavez))
            return true;
        else if (c.getSharedPreferences("login", Context.MODE_PRIVATE).getString("mobile", "").length() > 0)
            return true;

        return false;
    }

    public void restartapp() {
        Intent mStartActivity = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        c.startActivity(mStartActivity);
        // Exits the process right after starting the launch activity, so the app comes up fresh.
        System.exit(0);
    }
}
