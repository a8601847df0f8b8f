/*
 * Each test takes the login screen through one way in: an SMS code for the owner, a username and
 * password for an adviser, a login saved from earlier, or the guest demo. It then checks which
 * screen follows and what is left in the "login" and "loginUser" preferences. srv stands in for
 * the office server. The tests read back the code it issued, and offline() cuts it off to test
 * failures. Refusals are seen through the latest toast, through which panel is shown, and through
 * the absence of a started activity.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Logging in by SMS code and by username, the saved login, logging out from each drawer, and the privacy-policy page. */
public class LoginTest extends AppTest {
    /**
     * This mobile is used as the office owner's number, and srv.lastCode(OWNER) returns the code
     * issued to it.
     */
    private static final String OWNER = "09120000001";

    /**
     * Storing the guest preference first keeps the screen from starting the demo by itself, so
     * each test begins on the empty send-code panel.
     */
    private login2Activity loginScreen() {
        app.getSharedPreferences("guest", 0).edit().putString("no", "no").commit();
        return start(login2Activity.class);
    }

    /**
     * Child index 1 of the home card list is used, so the list must hold at least two cards;
     * privacyPolicyOpensInACustomTab waits for that before calling it.
     */
    private MainActivity city(zonkanshahrhaActivity home) {
        ((ViewGroup) home.findViewById(R.id.mainzonkanha)).getChildAt(1).findViewById(R.id.carviewFL).performClick();
        return follow(home, MainActivity.class);
    }

    @Test
    public void ownerLogsInBySmsCodeAndSeesTheAdminButtons() {
        // The saved "login" mobile asserted here is what savedLoginLogsInAgainByItself relies on
        // to log in again without input.
        zonkanshahrhaActivity home = admin(OWNER);
        assertEquals(OWNER, app.getSharedPreferences("login", 0).getString("mobile", ""));
        assertNotEquals(View.GONE, home.findViewById(R.id.menu_setting).getVisibility());
        assertTrue(shown(home), shown(home).contains("مهرشهر"));
    }

    @Test
    public void wrongMobileOrCodeIsRefused() {
        login2Activity login = loginScreen();
        TextView mobile = login.findViewById(R.id.logintxtmobile), code = login.findViewById(R.id.logintxtcode);
        // "0912" is too short to be a mobile number, so sending is refused with a toast and the
        // send panel stays.
        mobile.setText("0912");
        click(login, "ارسال کد تایید");
        waitFor(() -> "شماره همراه را درست وارد کنید".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.findViewById(R.id.loginllsendcode).isShown());

        mobile.setText(OWNER);
        click(login, "ارسال کد تایید");
        waitFor(() -> login.findViewById(R.id.loginllentercode).isShown());
        assertEquals("کد ورود به شماره " + OWNER + " فرستاده شد", ((TextView) login.findViewById(R.id.txtcodeersalshod)).getText().toString());
        // A three-digit code does not move the screen on; the idle confirms the code panel is
        // still the one shown.
        code.setText("123");
        idle();
        assertTrue(login.findViewById(R.id.loginllentercode).isShown());
        // This builds a four-digit code that always differs from the issued one: one is added
        // modulo 10000, then zero-padded. For example "0042" gives "0043" and "9999" wraps to
        // "0000". Only setting the text triggers the check, and no button is pressed.
        code.setText(String.format("%04d", (Integer.parseInt(srv.lastCode(OWNER)) + 1) % 10000));
        waitFor(() -> "کد وارد شده درست نیست".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.findViewById(R.id.loginllentercode).isShown());
        // A refused code must neither start a screen nor store the mobile.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", app.getSharedPreferences("login", 0).getString("mobile", ""));

        // Editing the number returns to the send panel and hides the code panel, so the panels are
        // shown one at a time.
        click(login, "ویرایش شماره موبایل");
        assertTrue(login.findViewById(R.id.loginllsendcode).isShown());
        assertEquals(View.GONE, login.findViewById(R.id.loginllentercode).getVisibility());
    }

    @Test
    public void adviserLogsInByUsernameWithoutTheAdminButtons() {
        // The adviser's home hides menu_setting, while the owner's shows it; this visibility is
        // how the tests tell the two roles apart.
        zonkanshahrhaActivity home = adviser("ali", "ali123");
        assertEquals(View.GONE, home.findViewById(R.id.menu_setting).getVisibility());
        assertTrue(shown(home), shown(home).contains("مهرشهر"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        login2Activity login = loginScreen();
        click(login, "ورود با نام کاربری و رمز عبور");
        ((TextView) login.findViewById(R.id.logintxtusername)).setText("ali");
        ((TextView) login.findViewById(R.id.logintxtpassword)).setText("ali12");
        click(login, "ورود");
        waitFor(() -> "نام کاربری یا رمز عبور درست نیست".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.findViewById(R.id.loginllloginuserpass).isShown());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused password stores no token in "loginUser".
        assertEquals("", app.getSharedPreferences("loginUser", 0).getString("token", ""));
    }

    @Test
    public void savedLoginLogsInAgainByItself() {
        // The owner's home is finished so the next login screen starts fresh, with only the saved
        // "login" preferences to go on.
        admin(OWNER).finish();
        login2Activity login = start(login2Activity.class);
        // While the saved login is replayed, the form's scroll view is hidden and the foreground
        // view covers the screen.
        assertEquals(View.GONE, login.findViewById(R.id.scrollv).getVisibility());
        assertTrue(login.findViewById(R.id.foreground).isShown());
        zonkanshahrhaActivity home = follow(login, zonkanshahrhaActivity.class);
        assertNotEquals(View.GONE, home.findViewById(R.id.menu_setting).getVisibility());

        // Clearing the "login" preferences removes the SMS login, so the username login stored in
        // "loginUser" is the one replayed, and it comes back without the owner's buttons.
        app.getSharedPreferences("login", 0).edit().clear().commit();
        adviser("ali", "ali123").finish();
        home = follow(start(login2Activity.class), zonkanshahrhaActivity.class);
        assertEquals("ali", app.getSharedPreferences("loginUser", 0).getString("username", ""));
        assertEquals(View.GONE, home.findViewById(R.id.menu_setting).getVisibility());
    }

    /** Logs out from a drawer and checks that the login screen shows with no saved login and no guest demo. */
    private void logsOut(Activity from) {
        // Both preference stores must be emptied by the drawer's logout item, not only the one
        // used to log in.
        drawer(from, R.id.menulogout);
        assertEquals("", app.getSharedPreferences("login", 0).getString("mobile", ""));
        assertEquals("", app.getSharedPreferences("loginUser", 0).getString("token", ""));
        login2Activity login = follow(from, login2Activity.class);
        idle();
        assertTrue(login.findViewById(R.id.loginllsendcode).isShown());
        // No further started activity means the login screen did not run the guest demo, even
        // though no "guest" value was set here.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutFromEachDrawer() {
        // Logout is checked from three drawers: the owner's home, an adviser's city screen, and
        // the owner's office screen.
        logsOut(admin(OWNER));
        logsOut(city(adviser("ali", "ali123")));
        zonkanshahrhaActivity home = admin(OWNER);
        logsOut(drawer(home, R.id.menumybongah, _BongahActivity.class));
    }

    @Test
    public void privacyPolicyOpensInACustomTab() {
        login2Activity login = loginScreen();
        click(login, "حریم خصوصی و قوانین");
        assertPrivacy(shadowOf(login).getNextStartedActivity());
        // The guest demo gives a home screen without logging in, so the drawer entries can be
        // tried on both zoonkan screens.
        click(login, "ورود مهمان (نسخه نمایشی)");
        zonkanshahrhaActivity home = follow(login, zonkanshahrhaActivity.class);
        // This wait comes first because city(home) taps the second card.
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.mainzonkanha)).getChildCount() > 1);
        drawer(home, R.id.menuprivacypolicy);
        assertPrivacy(shadowOf(home).getNextStartedActivity());
        MainActivity main = city(home);
        drawer(main, R.id.menuprivacypolicy);
        assertPrivacy(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Only the action and the path are compared, so the scheme and host may differ between the
     * screens.
     */
    private static void assertPrivacy(Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("/home/privacy_policy", i.getData().getPath());
    }

    @Test
    public void aLoginThatCannotReachTheServerShowsItsPanelAgain() {
        login2Activity login = loginScreen();
        ((TextView) login.findViewById(R.id.logintxtmobile)).setText(OWNER);
        click(login, "ارسال کد تایید");
        waitFor(() -> login.findViewById(R.id.loginllentercode).isShown());
        // The server is cut off after the code was issued, so entering the right code fails with
        // the generic toast and the code panel stays.
        offline();
        ((TextView) login.findViewById(R.id.logintxtcode)).setText(srv.lastCode(OWNER));
        waitFor(() -> login.findViewById(R.id.loginllentercode).isShown());
        assertEquals("مشکلی رخ داده مجدد سعی کنید", ShadowToast.getTextOfLatestToast());

        // Sending again while offline has to bring the send panel back, not leave the screen
        // stuck.
        click(login, "ویرایش شماره موبایل");
        click(login, "ارسال کد تایید");
        waitFor(() -> login.findViewById(R.id.loginllsendcode).isShown());

        click(login, "ورود با نام کاربری و رمز عبور");
        ((TextView) login.findViewById(R.id.logintxtusername)).setText("ali");
        ((TextView) login.findViewById(R.id.logintxtpassword)).setText("ali123");
        click(login, "ورود");
        waitFor(() -> login.findViewById(R.id.loginllloginuserpass).isShown());
        // After the failed username login, the progress bar is hidden again and the panel is
        // usable.
        assertEquals(View.GONE, login.findViewById(R.id.loginprogressBar).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aLoginScreenThatComesBackSendsTheCodeOnce() {
        app.getSharedPreferences("guest", 0).edit().putString("no", "no").commit();
        // The controller is kept so the screen can go through pause, stop, restart and resume
        // before it is used.
        ActivityController<login2Activity> screen = Robolectric.buildActivity(login2Activity.class).setup();
        idle();
        screen.pause().stop().restart().resume();
        idle();
        login2Activity login = screen.get();
        ((TextView) login.findViewById(R.id.logintxtmobile)).setText(OWNER);
        click(login, "ارسال کد تایید");
        waitFor(() -> login.findViewById(R.id.loginllentercode).isShown());
        // The toast count is taken before the wrong code so that the refusal toasts can be counted
        // exactly.
        int toasts = ShadowToast.shownToastCount();
        ((TextView) login.findViewById(R.id.logintxtcode)).setText(String.format("%04d", (Integer.parseInt(srv.lastCode(OWNER)) + 1) % 10000));
        // The test waits until the activity's OkHttp client has no running calls and a new toast
        // has appeared. The two idles then let any late callback show a toast before the count is
        // checked against exactly one more.
        waitFor(() -> login.client.dispatcher().runningCallsCount() == 0 && ShadowToast.shownToastCount() > toasts);
        idle();
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aSavedCodeTheServerRefusesShowsTheLoginAgain() {
        // A saved mobile with a code the server refuses makes the screen try to log in at once. It
        // then shows the code panel with the foreground cleared, instead of staying covered.
        app.getSharedPreferences("login", 0).edit().putString("mobile", OWNER).putString("code", "1234").commit();
        login2Activity login = loginScreen();
        waitFor(() -> "کد وارد شده درست نیست".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.findViewById(R.id.loginllentercode).isShown());
        assertEquals(View.GONE, login.findViewById(R.id.foreground).getVisibility());
    }
}
