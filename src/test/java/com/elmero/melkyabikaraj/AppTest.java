package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;

/** Shared part of the tests: the office server replacement, the service binding, starting and following screens, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected OfficeServer srv;
    protected Application app;

    @Before
    public void startServer() {
        srv = OfficeServer.start(0);
        System.setProperty("melkyabikaraj.server", srv.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, server.class),
                Robolectric.setupService(server.class).onBind(null));
    }

    @After
    public void stopServer() {
        srv.stop();
    }

    /** Lets the main looper and OkHttp's threads run until cond holds (10 s at most). */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    protected void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Waits until a activity starts another screen, and starts that screen as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** The guest demo login of a first start, ending on the city-zoonkan screen with its cards. */
    protected zonkanshahrhaActivity demo() {
        return home(start(login2Activity.class));
    }

    /** An office owner's login by mobile and the code the server sent. */
    protected zonkanshahrhaActivity admin(String mobile) {
        app.getSharedPreferences("guest", 0).edit().putString("no", "no").commit();
        login2Activity login = start(login2Activity.class);
        ((TextView) login.findViewById(R.id.logintxtmobile)).setText(mobile);
        click(login, "ارسال کد تایید");
        waitFor(() -> srv.lastCode(mobile) != null && login.findViewById(R.id.loginllentercode).isShown());
        ((TextView) login.findViewById(R.id.logintxtcode)).setText(srv.lastCode(mobile));
        return home(login);
    }

    /** An adviser's login by username and password. */
    protected zonkanshahrhaActivity adviser(String username, String password) {
        app.getSharedPreferences("guest", 0).edit().putString("no", "no").commit();
        login2Activity login = start(login2Activity.class);
        click(login, "ورود با نام کاربری و رمز عبور");
        ((TextView) login.findViewById(R.id.logintxtusername)).setText(username);
        ((TextView) login.findViewById(R.id.logintxtpassword)).setText(password);
        click(login, "ورود");
        return home(login);
    }

    private zonkanshahrhaActivity home(login2Activity login) {
        zonkanshahrhaActivity home = follow(login, zonkanshahrhaActivity.class);
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.mainzonkanha)).getChildCount() > 1);
        return home;
    }

    /** The first shown view whose text is text. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Taps the shown view with that text, as a user would. */
    protected void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    /** The texts shown on a screen, in view order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE || v.isLaidOut() && v.getWidth() == 0) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    protected static String shown(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }
}
