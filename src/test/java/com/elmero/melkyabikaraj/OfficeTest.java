/*
 * Covers the screens only the office owner uses: the advisers list in the office screen, the
 * owner's profile, the reports list and the subscription screen. Each test logs in through admin()
 * or adviser() and opens the screen from the home drawer or floating menu. Dialogs are filled
 * field by field and confirmed with press(). Results are waited for through visible texts or the
 * latest toast. Purchases go through IabHelper: the tests either install the store package or swap
 * in PaidIabHelper as a Robolectric shadow to answer a paid subscription.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmero.melkyabikaraj.util.IabHelper;
import com.elmero.melkyabikaraj.util.IabResult;
import com.elmero.melkyabikaraj.util.Purchase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import okhttp3.OkHttpClient;

/** The office's own screens: advisers, the owner's profile, the reports on the office's files and the subscription. */
public class OfficeTest extends AppTest {

    @Test
    public void advisersAreAddedEditedAndRemovedAndLogInWithTheirRights() {
        zonkanshahrhaActivity home = admin("09120000001");
        _BongahActivity bongah = drawer(home, R.id.menumybongah, _BongahActivity.class);
        // Each adviser appears as "name(mobile) (فعال) " with a trailing space, and the lines are
        // joined by newlines, so the full expected string has to match exactly.
        waitFor(() -> shown(bongah).contains("علی حسینی(09130000002) (فعال) \nحمید نوری(09130000003) (فعال) "));

        click(bongah, "افزودن مشاور");
        // The latest dialog is the add-adviser form just opened by the button.
        Dialog d = ShadowDialog.getLatestDialog();
        fill(d, R.id.username, "reza");
        fill(d, R.id.pass, "reza123");
        fill(d, R.id.name1, "رضا کریمی");
        fill(d, R.id.mobile, "09130000004");
        ((CheckBox) d.findViewById(R.id.faal)).setChecked(true);
        press(d, "ثبت");
        // The dialog closes and the list reloads before the new line can be found.
        waitFor(() -> !d.isShowing() && shown(bongah).contains("رضا کریمی(09130000004) (فعال) "));

        click(bongah, "رضا کریمی(09130000004) (فعال) ");
        Dialog e = ShadowDialog.getLatestDialog();
        assertEquals("reza", ((TextView) e.findViewById(R.id.username)).getText().toString());
        ((CheckBox) e.findViewById(R.id.sabtefile)).setChecked(true);
        press(e, "ثبت");
        // A one-element array lets the lambda store the found view, since a lambda can only
        // capture effectively final locals.
        View[] hamid = new View[1];
        waitFor(() -> !e.isShowing() && (hamid[0] = find(bongah.getWindow().getDecorView(), "حمید نوری(09130000003) (فعال) ")) != null);
        ((View) hamid[0].getParent()).findViewById(R.id.hazfmoshtari).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(shown(ask).contains("کاربر حذف شود؟"));
        press(ask, "حذف");
        waitFor(() -> !shown(bongah).contains("حمید نوری") && shown(bongah).contains("رضا کریمی"));

        click(bongah, "رضا کریمی(09130000004) (فعال) ");
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) again.findViewById(R.id.sabtefile)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.hazffile)).isChecked());

        // The owner logs out so the new adviser can log in on the same app.
        drawer(home, R.id.menulogout, login2Activity.class);
        zonkanshahrhaActivity reza = adviser("reza", "reza123");
        // Reaching addfilejadidActivity from the floating menu proves the file-entry right took
        // effect for this adviser.
        fab(reza, "ثبت فایل جدید");
        follow(reza, addfilejadidActivity.class);
    }

    @Test
    public void anAdviserNeedsAUsernameAPasswordAndTheActiveRight() {
        zonkanshahrhaActivity home = admin("09120000001");
        _BongahActivity bongah = drawer(home, R.id.menumybongah, _BongahActivity.class);
        click(bongah, "افزودن مشاور");
        Dialog d = ShadowDialog.getLatestDialog();
        // Validation goes one field at a time: with both fields empty, only the username gets an
        // error. The password error shows only after a username is given.
        press(d, "ثبت");
        assertEquals("نام کاربری را وارد کنید", ((TextView) d.findViewById(R.id.username)).getError());
        fill(d, R.id.username, "sara");
        press(d, "ثبت");
        assertEquals("رمز  را وارد کنید", ((TextView) d.findViewById(R.id.pass)).getError());
        // The button text staying at its label shows that no save was started.
        assertEquals("ثبت", ((TextView) d.findViewById(R.id.sabtmoshaver)).getText().toString());

        fill(d, R.id.pass, "sara123");
        fill(d, R.id.name1, "سارا");
        press(d, "ثبت");
        // An adviser saved without a mobile is listed with empty parentheses.
        waitFor(() -> find(bongah.getWindow().getDecorView(), "سارا()") != null);
        // Red text marks an adviser saved without the active right.
        assertEquals(Color.RED, ((TextView) find(bongah.getWindow().getDecorView(), "سارا()")).getCurrentTextColor());

        login2Activity login = drawer(home, R.id.menulogout, login2Activity.class);
        click(login, "ورود با نام کاربری و رمز عبور");
        ((TextView) login.findViewById(R.id.logintxtusername)).setText("sara");
        ((TextView) login.findViewById(R.id.logintxtpassword)).setText("sara123");
        click(login, "ورود");
        // The login is refused for the inactive account, and no screen is started.
        waitFor(() -> "حساب کاربری شما غیرفعال است".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theOwnersProfileIsSavedAndShownAgain() {
        zonkanshahrhaActivity home = admin("09120000001");
        profileActivity profile = drawer(home, R.id.menumyinfo, profileActivity.class);
        // The profile loads asynchronously, so the fields are read only once the office name has
        // arrived.
        waitFor(() -> text(profile, R.id.profiletxtbongahname).equals("املاک البرز"));
        assertEquals("رضا محمدی", text(profile, R.id.profiletxtnamefamily));
        assertEquals("09120000011", text(profile, R.id.profilemobile2));

        ((TextView) profile.findViewById(R.id.profiletxtbongahname)).setText("املاک البرز نو");
        ((TextView) profile.findViewById(R.id.profileaddress)).setText("کرج، جهانشهر");
        click(profile, "ثبت اطلاعات");
        waitFor(() -> "اطلاعات شما با موفقیت ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        // A successful save closes the profile screen.
        assertTrue(profile.isFinishing());

        // Reopening from the drawer loads the fields again, so the new name and address show they
        // were stored.
        profileActivity again = drawer(home, R.id.menumyinfo, profileActivity.class);
        waitFor(() -> text(again, R.id.profiletxtbongahname).equals("املاک البرز نو"));
        assertEquals("کرج، جهانشهر", text(again, R.id.profileaddress));
    }

    @Test
    public void aProfileWithAnotherOfficesMobileIsRefused() {
        profileActivity profile = drawer(admin("09120000001"), R.id.menumyinfo, profileActivity.class);
        waitFor(() -> text(profile, R.id.profilemobile).equals("09120000001"));
        ((TextView) profile.findViewById(R.id.profilemobile)).setText("09120000000");
        click(profile, "ثبت اطلاعات");
        waitFor(() -> "این شماره همراه برای دفتر دیگری ثبت شده است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());
        assertEquals("ثبت اطلاعات", text(profile, R.id.btnsabteprofile));
    }

    @Test
    public void reportsAreListedOpenedAndFixed() {
        zonkanshahrhaActivity home = admin("09120000001");
        fab(home, "گزارش ها");
        listreportActivity reports = follow(home, listreportActivity.class);
        // The report row joins the reason and the note; exactly one report exists at the start.
        waitFor(() -> shown(reports).contains("گزارش : فروخته شده , مالک گفت فروخته شده است()"));
        ViewGroup list = reports.findViewById(R.id.gvlistfileha);
        assertEquals(1, list.getChildCount());

        // Tapping the row's card opens the reported file.
        list.getChildAt(0).findViewById(R.id.carviewFL).performClick();
        filedetailActivity detail = follow(reports, filedetailActivity.class);
        waitFor(() -> shown(detail).contains("احمد کاظمی"));

        // The fix button is tapped on the reports screen, which is still open under the file
        // detail.
        click(reports, "برطرف شد");
        waitFor(() -> "ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        listreportActivity again = drawer(home, R.id.menugozareshat, listreportActivity.class);
        // settle waits for the reload's calls before the empty list is asserted, so the assertion
        // does not pass on a list that is still loading.
        settle(again.client);
        assertEquals(0, ((LinearLayout) again.findViewById(R.id.gvlistfileha)).getChildCount());
    }

    @Test
    public void packagesShowAndAnUnpaidPurchaseAddsNoCredit() {
        zonkanshahrhaActivity home = admin("09120000001");
        eshterakActivity eshterak = drawer(home, R.id.menumetebar, eshterakActivity.class);
        // This expiry is the owner's starting credit; it must come back unchanged when no payment
        // is made.
        assertEquals("2020/01/01", credit(eshterak));
        waitFor(() -> shown(eshterak).contains("اشتراک یک ماهه\n150,000 تومان \nدیدن آدرس فایل های VIP به مدت 30 روز"));
        assertTrue(shown(eshterak).contains("اشتراک سه ماهه") && shown(eshterak).contains("اشتراک یک ساله"));
        // The adviser packages stay hidden until an adviser is picked in the spinner.
        assertFalse(shown(eshterak).contains("اشتراک مشاور یک ماهه"));

        pick(eshterak, "ali");
        assertTrue(shown(eshterak).contains("اشتراک مشاور یک ماهه\n80,000 تومان "));

        tap(eshterak, "اشتراک یک ماهه");
        // Without the store's package installed, tapping a package only shows a toast.
        waitFor(() -> "کافه بازار روی گوشی شما نصب نیست".equals(ShadowToast.getTextOfLatestToast()));

        // Once the package is installed, the app builds its billing helper. No purchase result
        // arrives, so the toast and the credit stay as they were.
        installBazaar();
        tap(eshterak, "اشتراک یک ماهه");
        waitFor(() -> eshterak.mHelper != null);
        settle(eshterak.client);
        assertEquals("کافه بازار روی گوشی شما نصب نیست", ShadowToast.getTextOfLatestToast());
        assertEquals("2020/01/01", credit(drawer(home, R.id.menumetebar, eshterakActivity.class)));
    }

    /** Cafe Bazaar as it answers a paid subscription. */
    @Implements(IabHelper.class)
    public static class PaidIabHelper {
        /**
         * This Robolectric shadow replaces only launchSubscriptionPurchaseFlow; the rest of
         * IabHelper runs as written.
         */
        @Implementation
        protected void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener l) {
            // The OK result is posted to the main looper instead of being called directly, so the
            // listener runs after the launch call returns, with a Purchase for the requested sku.
            new Handler(Looper.getMainLooper()).post(() -> l.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "paid"), new Purchase(sku)));
        }
    }

    @Test
    @Config(shadows = PaidIabHelper.class)
    public void aPaidPurchaseAddsThePackagesDaysToTheBuyer() {
        installBazaar();
        // The expected expiry is today plus the package's 30 days in the app's date format. So the
        // paid month counts from today, not from the old expiry.
        String month = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        zonkanshahrhaActivity home = admin("09120000001");
        eshterakActivity eshterak = drawer(home, R.id.menumetebar, eshterakActivity.class);
        waitFor(() -> shown(eshterak).contains("اشتراک یک ماهه"));
        tap(eshterak, "اشتراک یک ماهه");
        waitFor(() -> "با موفقیت انجام شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(month, credit(drawer(home, R.id.menumetebar, eshterakActivity.class)));

        pick(eshterak, "ali");
        int toasts = ShadowToast.shownToastCount();
        tap(eshterak, "اشتراک مشاور یک ماهه");
        // Buying for an adviser shows two toasts, so the wait is for exactly two more; the owner's
        // own credit stays the same afterwards.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertEquals(month, credit(drawer(home, R.id.menumetebar, eshterakActivity.class)));

        drawer(home, R.id.menulogout, login2Activity.class);
        // The adviser's credit was set to the same date by the adviser package, which is checked
        // by logging in as that adviser.
        assertEquals(month, credit(drawer(adviser("ali", "ali123"), R.id.menumetebar, eshterakActivity.class)));
    }

    @Test
    public void theDemoIsSentToTheLoginFromTheSubscription() {
        // The demo user is sent from the subscription screen straight to login.
        follow(drawer(demo(), R.id.menumetebar, eshterakActivity.class), login2Activity.class);
    }

    @Test
    public void anAdviserGetsNoneOfTheOwnersScreens() {
        zonkanshahrhaActivity home = adviser("ali", "ali123");
        // The owner-only screens still start for an adviser but are finishing at once.
        assertTrue(drawer(home, R.id.menumybongah, _BongahActivity.class).isFinishing());
        assertTrue(drawer(home, R.id.menumyinfo, profileActivity.class).isFinishing());
        listreportActivity reports = drawer(home, R.id.menugozareshat, listreportActivity.class);
        settle(reports.client);
        assertEquals(0, ((LinearLayout) reports.findViewById(R.id.gvlistfileha)).getChildCount());

        eshterakActivity eshterak = drawer(home, R.id.menumetebar, eshterakActivity.class);
        // The adviser sees their own expiry, with neither the adviser picker nor any packages.
        waitFor(() -> text(eshterak, R.id.ta).equals("2021/06/01"));
        assertFalse(eshterak.findViewById(R.id.spinermoshaver).isShown());
        assertEquals(0, ((LinearLayout) eshterak.findViewById(R.id.basteha)).getChildCount());
    }

    /** Waits until the app's calls are answered and their answers shown. */
    private void settle(OkHttpClient client) {
        // Running calls reaching zero means the answers arrived; the idle then runs the
        // main-thread work that shows them.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        idle();
    }

    private String credit(eshterakActivity eshterak) {
        // The expiry field starts empty and is filled by a call, so it is read only once it has
        // text.
        waitFor(() -> text(eshterak, R.id.ta).length() > 0);
        return text(eshterak, R.id.ta);
    }

    /** Picks an adviser in the subscription screen's spinner. */
    private void pick(eshterakActivity eshterak, String username) {
        Spinner s = eshterak.findViewById(R.id.spinermoshaver);
        // The wait is for more than one entry, so the list of advisers has arrived and not just an
        // initial item. The loop selects each match, and a later duplicate wins.
        waitFor(() -> s.getCount() > 1);
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(username)) s.setSelection(i);
        idle();
    }

    private void installBazaar() {
        PackageInfo bazaar = new PackageInfo();
        // Registering a package under this name with Robolectric's package manager is what makes
        // the app see the store as installed.
        bazaar.packageName = "com.farsitel.bazaar";
        shadowOf(app.getPackageManager()).installPackage(bazaar);
    }

    private static void fill(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    private static String shown(Dialog d) {
        // Joins the visible texts of the dialog's window, so a dialog's message can be matched
        // like a screen's.
        return String.join("\n", texts(d.getWindow().getDecorView()));
    }

    @Test
    public void anAdviserTheServerRefusesOrNeverGetsCanBeSavedAgain() {
        _BongahActivity bongah = drawer(admin("09120000001"), R.id.menumybongah, _BongahActivity.class);
        waitFor(() -> shown(bongah).contains("حمید نوری"));
        click(bongah, "افزودن مشاور");
        Dialog add = ShadowDialog.getLatestDialog();
        fill(add, R.id.username, "ali");
        fill(add, R.id.pass, "reza123");
        // "ali" already exists, so a new adviser with that name is refused with the duplicate-name
        // message.
        savedAgain(add, "این نام کاربری قبلا گرفته شده است");

        click(bongah, "حمید نوری(09130000003) (فعال) ");
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog gets the same check when an existing adviser is renamed to a taken name.
        fill(edit, R.id.username, "ali");
        savedAgain(edit, "این نام کاربری قبلا گرفته شده است");

        // Once the server is cut off, both dialogs fail with the generic message. The add dialog
        // is still open from before and is reused.
        offline();
        fill(edit, R.id.username, "hamid");
        savedAgain(edit, "مشکلی رخ داده مجدد سعی کنید");
        fill(add, R.id.username, "reza");
        savedAgain(add, "مشکلی رخ داده مجدد سعی کنید");
    }

    /** Presses the adviser dialog's save and waits for its button to come back with the message shown. */
    private void savedAgain(Dialog d, String msg) {
        // The save button is looked up once, so its enabled state and label can be watched across
        // the request.
        TextView save = d.findViewById(R.id.sabtmoshaver);
        press(d, "ثبت");
        // The button coming back enabled marks the end of the request, so the toast is only read
        // after that.
        waitFor(() -> save.isEnabled());
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        assertEquals("ثبت", save.getText().toString());
        // A failed save keeps the dialog open with its fields, so the user can correct them and
        // save again.
        assertTrue(d.isShowing());
    }
}
