/*
 * Drives the real launch path under Robolectric. The package manager's launch intent is resolved
 * and asserted to name the login activity, and that activity is then built with the intent. When a
 * "guest" preference is stored, the screen stays on the SMS-code panel. When none is stored, it
 * goes on by itself to the city zoonkan screen, logged in under the demo username.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher screen: the manifest's launcher activity, its login screen, and the guest demo it starts on a first start. */
public class LaunchTest extends AppTest {
    /**
     * The test asks the package manager for the launcher instead of naming the activity, so the
     * manifest's launcher entry is checked before the screen is set up with that same intent.
     */
    private login2Activity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(login2Activity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(login2Activity.class, i).setup().get();
    }

    @Test
    public void launcherShowsTheLoginScreen() {
        // With a value stored in the "guest" preferences, the screen waits on its send-code panel;
        // the other test stores nothing and is followed into the demo.
        app.getSharedPreferences("guest", 0).edit().putString("no", "no").commit();
        login2Activity login = launch();
        idle();
        assertTrue(login.findViewById(R.id.loginllsendcode).isShown());
        assertTrue(shown(login), shown(login).contains("ارسال کد تایید"));
        assertEquals(View.GONE, login.findViewById(R.id.loginllloginuserpass).getVisibility());
    }

    @Test
    public void guestDemoFromTheLauncherShowsTheCityZoonkans() {
        login2Activity login = launch();
        zonkanshahrhaActivity home = follow(login, zonkanshahrhaActivity.class);
        waitFor(() -> shown(home).contains("گوهردشت"));
        assertEquals("demoapp", app.getSharedPreferences("loginUser", 0).getString("username", ""));
        String s = shown(home);
        assertTrue(s, s.contains("همه") && s.contains("عظیمیه") && s.contains("تهران"));
    }
}
