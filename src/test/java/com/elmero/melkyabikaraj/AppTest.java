package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;

/** Shared part of the tests: the office server replacement, the service binding, starting and following screens, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected OfficeServer srv;
    protected Application app;

    @Before
    public void startServer() {
        // frames come as the looper's clock moves, so that a running marquee (the ads' text) can't hold an idle forever
        ShadowChoreographer.setPostFrameCallbackDelay(16);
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

    /** Takes the office server down, so that the app's next requests fail as they do offline. */
    protected void offline() {
        srv.stop();
    }

    /** Lets the main looper and OkHttp's threads run until cond holds (20 s at most), then a frame lay out what came. */
    protected void waitFor(BooleanSupplier cond) {
        waitFor(cond, Duration.ofMillis(100));
    }

    /** waitFor, moving the looper's clock by step each time, so that timed screen changes (a slider's turn) wait for it. */
    protected void waitFor(BooleanSupplier cond, Duration step) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(step);
        }
        idle();
    }

    protected void idle() {
        idle(Duration.ofMillis(100));
    }

    private void idle(Duration step) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(step);
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return drawn(Robolectric.buildActivity(screen).setup().get());
    }

    /** Lets the first frame run, so that what the screen posted (its server's binding) is not held behind it. */
    private <T extends Activity> T drawn(T screen) {
        idle();
        return screen;
    }

    /** Waits until a activity starts another screen, and starts that screen as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(screen.getName()));
        return drawn(Robolectric.buildActivity(screen, next[0]).setup().get());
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
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.mainzonkanha)).getChildCount() > 1
                && app.getSharedPreferences("settings", 0).contains("locations"));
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

    /** Taps the shown view with that text under root, as a user would. */
    protected void press(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    /** The same in a dialog. */
    protected void press(Dialog d, String text) {
        press(d.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with that text, as a user would. */
    protected void click(Activity a, String text) {
        press(a.getWindow().getDecorView(), text);
    }

    /** Scrolls a list screen to its end and makes the scroll-changed dispatch that a phone's next frame does; true, for waitFor. */
    protected static boolean scrolled(Activity a) {
        ScrollView sc = a.findViewById(R.id.sc);
        sc.scrollTo(0, sc.getChildAt(0).getBottom());
        ReflectionHelpers.callInstanceMethod(sc.getViewTreeObserver(), "dispatchOnScrollChanged");
        return true;
    }

    /** Taps the card (the nearest clickable view) that shows text. */
    protected void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Opens the drawer from the toolbar's menu icon and picks an item. */
    protected void drawer(Activity a, int item) {
        a.findViewById(R.id.mainToolbar).findViewById(R.id.toolbarimgmenu).performClick();
        idle();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Picks a drawer item and follows to the screen it starts. */
    protected <T extends Activity> T drawer(Activity from, int item, Class<T> screen) {
        drawer(from, item);
        return follow(from, screen);
    }

    /** Opens a screen's floating menu and taps the button with that label. */
    protected void fab(Activity a, String label) {
        FloatingActionButton b = fabs(a.getWindow().getDecorView(), label);
        assertNotNull(label, b);
        ((FloatingActionMenu) b.getParent()).open(false);
        b.performClick();
        idle();
    }

    /** The first floating button under v with that label, or null. */
    protected static FloatingActionButton fabs(View v, String label) {
        if (v instanceof FloatingActionButton && Objects.equals(label, ((FloatingActionButton) v).getLabelText())) return (FloatingActionButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            FloatingActionButton b = fabs(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** The texts shown on a screen, in view order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE || !v.isLaidOut() && v.getRootView().isLaidOut()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    protected static String shown(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** The text of a screen's view. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into a screen's field. */
    protected void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
        idle();
    }

    /** The file codes of the cards on a list screen, top to bottom. */
    protected static List<String> codes(Activity l) {
        ViewGroup gl = l.findViewById(R.id.gvlistfileha);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < gl.getChildCount(); i++) out.add(((TextView) gl.getChildAt(i).findViewById(R.id.shomarefile)).getText().toString());
        return out;
    }

    /** The tappable card of the file with that code. */
    protected static View card(Activity l, String code) {
        int i = codes(l).indexOf(code);
        assertTrue("no card " + code, i >= 0);
        return ((ViewGroup) l.findViewById(R.id.gvlistfileha)).getChildAt(i).findViewById(R.id.carviewFL);
    }

    /** From the city screen, a city card to MainActivity with its zoonkan cards. */
    protected MainActivity main(zonkanshahrhaActivity home, String city) {
        tap(home, city);
        MainActivity main = follow(home, MainActivity.class);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.mainzonkanha)).getChildCount() > 1);
        return main;
    }

    /** A zoonkan card ("همه" for all files) to its loaded file list. */
    protected listfilehaActivity list(MainActivity main, String zoonkan) {
        tap(main, zoonkan);
        listfilehaActivity l = follow(main, listfilehaActivity.class);
        waitFor(() -> codes(l).size() > 0);
        return l;
    }

    /** Taps a file's card and follows to its detail. */
    protected filedetailActivity detail(Activity l, String code) {
        card(l, code).performClick();
        return follow(l, filedetailActivity.class);
    }

    /** What the drawer's logout clears, so that the next login is not the saved one. */
    protected void logout() {
        app.getSharedPreferences("login", 0).edit().clear().commit();
        app.getSharedPreferences("loginUser", 0).edit().clear().commit();
    }

    /** Taps a bottom-bar icon and returns the dialog it opens. */
    protected Dialog dialog(Activity a, int icon) {
        a.findViewById(icon).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
