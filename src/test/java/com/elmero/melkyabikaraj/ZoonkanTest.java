/*
 * Tests the two zoonkan screens: zonkanshahrhaActivity lists city cards and MainActivity lists a
 * city's zoonkans. Each test logs in with demo(), admin() or adviser(), then opens a city by
 * tapping its card through city(). It works the cards, long-press dialogs, the floating menu and
 * the drawer, and checks the cards reloaded from the server, the toasts, the started intents and
 * the "location" preferences. The location-picker buttons end the process, so restarts() blocks
 * System.exit for the length of one click.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** City zoonkans, zoonkans, settings lines, help and contact, search, and the owner's pages, on both zoonkan screens. */
public class ZoonkanTest extends AppTest {

    @Test
    public void cityCardsShowCountsAndOpenTheCity() {
        zonkanshahrhaActivity home = demo();
        // Each card's third text is its file count: "4" for this city zoonkan, "18" for the card
        // whose second name is empty.
        assertEquals("4", count(card(home, "کرج", "عظیمیه")));
        assertEquals("18", count(card(home, "همه", "")));
        MainActivity city = city(home, "کرج", "عظیمیه");
        // Opening a city card stores its two names with selected set to "yes"; the card with empty
        // names gives "//yes".
        assertEquals("کرج/عظیمیه/yes", location());
        assertEquals("2", count(card(city, "فروش", "آپارتمان")));
        city(home, "همه", "");
        assertEquals("//yes", location());
    }

    @Test
    public void zoonkanCardsOpenTheirFiles() {
        MainActivity city = city(demo(), "کرج", "عظیمیه");
        // Inside a city, the card named "همه" with "-" counts the city's files across every
        // zoonkan.
        assertEquals("3", count(card(city, "همه", "-")));
        card(city, "فروش", "آپارتمان").performClick();
        listfilehaActivity list = follow(city, listfilehaActivity.class);
        waitFor(() -> shown(list).contains("فروش - آپارتمان - سعید مرادی") && shown(list).contains("فروش - آپارتمان - احمد کاظمی"));
        // The sale and apartment list must leave out the file from another zoonkan that the all
        // card shows.
        assertFalse(shown(list).contains("مهدی رحیمی"));
        card(city, "همه", "-").performClick();
        listfilehaActivity all = follow(city, listfilehaActivity.class);
        waitFor(() -> shown(all).contains("مهدی رحیمی") && shown(all).contains("سعید مرادی"));
    }

    @Test
    public void ownerAddsEditsAndRemovesCityZoonkans() {
        zonkanshahrhaActivity home = admin("09120000001");
        // A new city zoonkan with these names shows "1" on its count, while the same names inside
        // the city show "0".
        addEditRemove(home, "1");
        // The last toast after the city zoonkan flow is the wait message.
        assertEquals("صبر کنید...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerAddsEditsAndRemovesZoonkans() {
        addEditRemove(city(admin("09120000001"), "کرج", ""), "0");
    }

    @Test
    public void adviserAddsEditsAndRemovesZoonkans() {
        addEditRemove(city(adviser("ali", "ali123"), "کرج", ""), "0");
    }

    @Test
    public void adviserMayNotChangeCityZoonkansNorSeeOwnerPages() {
        zonkanshahrhaActivity home = adviser("ali", "ali123");
        // An empty addzonkan00 means the + button was never added for this user.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.addzonkan00)).getChildCount());
        // Each owner-only floating entry must be gone for an adviser.
        for (int id : new int[] {R.id.menu_setting, R.id.menu_reports, R.id.menu_pardakhtiha, R.id.menu_zonkanshahrhaphoto, R.id.menu_zonkanmantagheha})
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
        // The long-press dialog still opens for an adviser, but both edit and delete are refused
        // with a toast, and the card stays.
        card(home, "کرج", "مهرشهر").performLongClick();
        press(ShadowDialog.getLatestDialog(), "ویرایش");
        toast("شما اجازه ساختن زونکن ندارید");
        card(home, "کرج", "مهرشهر").performLongClick();
        press(ShadowDialog.getLatestDialog(), "حذف");
        toast("شما اجازه حذف زونکن ندارید");
        assertNotNull(card(home, "کرج", "مهرشهر"));
    }

    @Test
    public void demoMayNotChangeZoonkans() {
        MainActivity city = city(demo(), "کرج", "");
        assertEquals(0, ((ViewGroup) city.findViewById(R.id.addzonkan00)).getChildCount());
        card(city, "مشارکت", "کلنگی").performLongClick();
        press(ShadowDialog.getLatestDialog(), "ویرایش");
        toast("شما اجازه ساختن زونکن ندارید");
        card(city, "مشارکت", "کلنگی").performLongClick();
        press(ShadowDialog.getLatestDialog(), "حذف");
        toast("شما اجازه حذف زونکن ندارید");
        assertNotNull(card(city, "مشارکت", "کلنگی"));
    }

    @Test
    public void anEmptyZoonkanNameGetsAnError() {
        zonkanshahrhaActivity home = admin("09120000001");
        for (Activity a : new Activity[] {home, city(home, "کرج", "")}) {
            ((ViewGroup) a.findViewById(R.id.addzonkan00)).getChildAt(0).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            press(d, "ثبت زونکن");
            // Saving with an empty first name sets an error on it and keeps the dialog open with
            // its save button.
            assertEquals("این مورد را وارد کنید", ((TextView) d.findViewById(R.id.name1)).getError().toString());
            assertTrue(d.isShowing());
            assertNotNull(find(d.getWindow().getDecorView(), "ثبت زونکن"));
        }
    }

    @Test
    public void settingsLinesShowOnBothScreens() {
        zonkanshahrhaActivity home = demo();
        MainActivity city = city(home, "کرج", "");
        // Both settings lines load asynchronously, so the wait covers both screens before any text
        // is compared.
        waitFor(() -> home.findViewById(R.id.txttablighatzoonkanha2).isShown() && city.findViewById(R.id.txttablighatzoonkanha2).isShown());
        for (Activity a : new Activity[] {home, city}) {
            assertEquals("به املاک نمونه کرج خوش آمدید؛ فایل های تازه هر روز اضافه می شوند", text(a, R.id.txttablighatzoonkanha));
            assertEquals("برای دیدن آدرس دقیق فایل های VIP اشتراک تهیه کنید", text(a, R.id.txttablighatzoonkanha2));
        }
    }

    @Test
    public void helpAndContactUs() {
        zonkanshahrhaActivity home = demo();
        for (Activity a : new Activity[] {home, city(home, "کرج", "")}) {
            drawer(a, R.id.menurahnama);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // Help loads as data into the dialog's WebView, so the shadow's last
            // loadDataWithBaseURL holds its page.
            WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.wvpost);
            assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("راهنمای برنامه"));
            ShadowDialog.getLatestDialog().dismiss();
        }
        TamasbamaActivity contact = drawer(home, R.id.menutamasbama, TamasbamaActivity.class);
        WebView page = contact.findViewById(R.id.wvtamasbama);
        // The contact page's data arrives after a call, so it is read only once loaded.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("تلفن پشتیبانی: 026-32000000"));
    }

    @Test
    public void searchOpensTheFoundFiles() {
        zonkanshahrhaActivity home = demo();
        // Search by file code on the home screen, then by phone on a city screen; each opens the
        // found files in a list screen.
        search(home, R.id.codefile, "1");
        listfilehaActivity found = follow(home, listfilehaActivity.class);
        waitFor(() -> shown(found).contains("احمد کاظمی"));
        MainActivity city = city(home, "کرج", "");
        search(city, R.id.tell, "09121110003");
        listfilehaActivity found2 = follow(city, listfilehaActivity.class);
        waitFor(() -> shown(found2).contains("مهدی رحیمی"));
    }

    @Test
    public void searchWithNothingFoundOrNothingTyped() {
        zonkanshahrhaActivity home = demo();
        search(home, R.id.malekname, "ناشناس");
        // A search with no match only shows a toast.
        toast("موردی یافت نشد");
        search(home, R.id.address, "");
        // A search with every field empty puts the error on the code field of the still-open
        // dialog and starts no screen.
        assertEquals("هیچ اطلاعاتی وارد نشده", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.codefile)).getError().toString());
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void ownerPagesOpenInCustomTabs() {
        zonkanshahrhaActivity home = admin("09120000001");
        // The issued login code is read back because the owner pages send it as the password in
        // the query.
        String code = srv.lastCode("09120000001");
        MainActivity city = city(home, "کرج", "");
        // Each row pairs a floating-menu label with the path it should open.
        String[][] pages = {{"تنظیمات", "settings/index"}, {"پرداختی ها", "home/pardakhtiha"}, {"تصاویر زونکن شهرها", "zoonkanshahrs/Index2"},
                {"تصاویر زونکن مناطق", "zoonkanhas/Index2"}};
        // hosts[s] belongs to screens[s]: the home screen opens its pages on the first host and
        // the city screen on the second.
        String[] hosts = {"https://portal.example/", "https://app-server.example/"};
        Activity[] screens = {home, city};
        for (int s = 0; s < 2; s++) {
            for (String[] p : pages) {
                fab(screens[s], p[0]);
                // Every page address is the screen's host, the path, then the owner's mobile and
                // the login code as query parameters.
                assertEquals(hosts[s] + p[1] + "?mobile=09120000001&password=" + code, opened(screens[s]));
            }
            click(screens[s], "بروزرسانی");
            // The update button opens the app's own store page on both screens.
            assertEquals("https://cafebazaar.ir/app/com.elmero.melkyabikaraj", opened(screens[s]));
        }
    }

    @Test
    public void pickTheCityOnTheCityScreen() {
        zonkanshahrhaActivity home = demo();
        click(home, "انتخاب شهر");
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.ostan)).setText("کر");
        pick(d, R.id.searchostan, "کرج");
        pick(d, R.id.searchshahr, "گوهردشت");
        // Saving ends the app, so restarts() checks that the screen finishes and starts the login
        // screen before the location is read.
        restarts(home, d, "ذخیره");
        assertEquals("کرج/گوهردشت/yes", location());
    }

    @Test
    public void pickTheCityOnTheZoonkanScreen() {
        MainActivity city = city(demo(), "تهران", "");
        click(city, "انتخاب شهر");
        Dialog d = ShadowDialog.getLatestDialog();
        // On a city screen the picker opens with that city's province already filled in.
        assertEquals("تهران", ((TextView) d.findViewById(R.id.ostan)).getText().toString());
        pick(d, R.id.searchshahr, "ونک");
        restarts(city, d, "ذخیره");
        assertEquals("تهران/ونک/yes", location());
    }

    @Test
    public void pickTheCityOnFirstStart() {
        zonkanshahrhaActivity home = demo();
        fab(home, "مشتری ها");
        moshtarihaActivity customers = follow(home, moshtarihaActivity.class);
        waitFor(() -> find(customers.getWindow().getDecorView(), "حسین کریمی(09353333333)") != null);
        click(customers, "حسین کریمی(09353333333)");
        moshtarifilesActivity files = follow(customers, moshtarifilesActivity.class);
        // From a customer's files, the home floating button opens MainActivity, which shows the
        // location picker by itself on this first start.
        fabs(files.findViewById(R.id.home), null).performClick();
        MainActivity city = follow(files, MainActivity.class);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.ostan)).setText("الب");
        pick(d, R.id.searchostan, "البرز");
        pick(d, R.id.searchshahr, "فردیس");
        restarts(city, d, "ذخیره");
        assertEquals("البرز/فردیس/yes", location());
    }

    @Test
    public void anEmptyLocationGetsAnErrorAndAllCitiesClearsIt() {
        zonkanshahrhaActivity home = demo();
        click(home, "انتخاب شهر");
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty picker is refused with a province error, and once the province is set, with an
        // area error.
        press(d, "ذخیره");
        assertEquals("شهر را انتخاب کنید", ((TextView) d.findViewById(R.id.ostan)).getError().toString());
        ((TextView) d.findViewById(R.id.ostan)).setText("ته");
        pick(d, R.id.searchostan, "تهران");
        press(d, "ذخیره");
        assertEquals("منطقه  را انتخاب کنید", ((TextView) d.findViewById(R.id.shahr)).getError().toString());
        // Refused saves store nothing; only "همه شهر ها" then stores empty names with selected
        // "yes".
        assertEquals("//", location());
        restarts(home, d, "همه شهر ها");
        assertEquals("//yes", location());
    }

    /** Taps a location picker's button that restarts the app, keeping the JVM alive by refusing its System.exit. */
    private void restarts(Activity a, Dialog d, String button) {
        // The button is found before the security manager is swapped, so only the click runs under
        // it.
        View v = find(d.getWindow().getDecorView(), button);
        SecurityManager old = System.getSecurityManager();
        // checkExit throws, so the app's System.exit unwinds back to this method instead of ending
        // the JVM. checkPermission is overridden to allow every other check, so the rest of the
        // click can run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission p) {
            }
        });
        try {
            v.performClick();
            // Reaching this line means the click returned without calling System.exit.
            fail("the app did not end");
        } catch (SecurityException e) {
            // System.exit(0) was called
        } finally {
            // The previous manager is put back even when the assertion fails, so later tests run
            // without the exit block.
            System.setSecurityManager(old);
        }
        // Before exiting, the screen finished and started the login screen to restart the app.
        assertTrue(a.isFinishing());
        assertEquals(login2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private String location() {
        android.content.SharedPreferences sp = app.getSharedPreferences("location", 0);
        // Gives province, area and selected joined by "/", so an empty store reads "//".
        return sp.getString("ostan", "") + "/" + sp.getString("shahr", "") + "/" + sp.getString("selected", "");
    }

    /** Taps the item with that text in a location picker's list. */
    private void pick(Dialog d, int list, String text) {
        ListView lv = d.findViewById(list);
        View[] item = new View[1];
        // The list fills asynchronously, so the wait repeats until an item with that text exists.
        // The item is kept in an array for the lambda.
        waitFor(() -> (item[0] = find(lv, text)) != null);
        // performItemClick with the item's position runs the list's item listener the way a tap
        // would.
        lv.performItemClick(item[0], lv.getPositionForView(item[0]), 0);
        idle();
    }

    /** Adds a folder by the + button, edits it by long press and removes it, checking the reloaded cards each time. */
    private void addEditRemove(Activity a, String files) {
        ((ViewGroup) a.findViewById(R.id.addzonkan00)).getChildAt(0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.name1)).setText("کرج");
        ((TextView) d.findViewById(R.id.name2)).setText("فردیس");
        ((TextView) d.findViewById(R.id.sort)).setText("9");
        press(d, "ثبت زونکن");
        waitFor(() -> card(a, "کرج", "فردیس") != null);
        assertEquals(files, count(card(a, "کرج", "فردیس")));
        card(a, "کرج", "فردیس").performLongClick();
        press(ShadowDialog.getLatestDialog(), "ویرایش");
        Dialog e = ShadowDialog.getLatestDialog();
        assertEquals("9", ((TextView) e.findViewById(R.id.sort)).getText().toString());
        ((TextView) e.findViewById(R.id.name2)).setText("طالقان");
        press(e, "ثبت زونکن");
        waitFor(() -> card(a, "کرج", "طالقان") != null);
        assertNull(card(a, "کرج", "فردیس"));
        card(a, "کرج", "طالقان").performLongClick();
        press(ShadowDialog.getLatestDialog(), "حذف");
        // The "همه" card shows that the list has reloaded, so the missing card means a real
        // deletion and not a list still being rebuilt.
        waitFor(() -> card(a, "همه", null) != null && card(a, "کرج", "طالقان") == null);
    }

    /** Taps a city card and waits for the zoonkans of that city. */
    private MainActivity city(zonkanshahrhaActivity home, String name, String name2) {
        card(home, name, name2).performClick();
        MainActivity city = follow(home, MainActivity.class);
        // The screen's cards load after it opens, so the city is returned only once the all card
        // is there.
        waitFor(() -> card(city, "همه", null) != null);
        return city;
    }

    /** Opens the search from the floating menu, types one field and taps search. */
    private void search(Activity a, int field, String value) {
        fab(a, "جستجو");
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(field)).setText(value);
        press(d, "جستجو");
    }

    /** The address a custom tab was opened at. */
    private static String opened(Activity a) {
        // Taking the next started activity consumes it, so each call reads the page just opened.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    private void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The card of a folder on a zoonkan screen by its two names (name2 null: any), or null. */
    private static View card(Activity a, String name, String name2) {
        // Cards are matched on txt1 and, unless name2 is null, on txt2. The card's carviewFL is
        // returned, since that child takes the clicks.
        ViewGroup cards = a.findViewById(R.id.mainzonkanha);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View c = cards.getChildAt(i);
            if (text(c, R.id.txt1).equals(name) && (name2 == null || text(c, R.id.txt2).equals(name2))) return c.findViewById(R.id.carviewFL);
        }
        return null;
    }

    private static String count(View card) {
        // txt3 holds the card's file count as shown.
        return text(card, R.id.txt3);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void holdingAFolderCardOpensOnlyItsDialog() {
        zonkanshahrhaActivity home = demo();
        // Holding a card must open only its dialog, checked for a city card and for two zoonkan
        // cards.
        held(home, card(home, "کرج", "عظیمیه"), "کرج");
        MainActivity city = city(home, "کرج", "");
        held(city, card(city, "فروش", "آپارتمان"), "فروش");
        held(city, card(city, "مشارکت", "کلنگی"), "مشارکت");
    }

    /** Holds a card as a finger would (down, the long-press time, up): its dialog opens and no screen is started. */
    private void held(Activity a, View v, String name) {
        // The up event reuses this as its down time so both events belong to one gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The loop advances the looper in 100 ms steps, timeout/100 + 1 times, so the total passes
        // the long-press timeout. For example, a 400 ms timeout gives five steps and 500 ms.
        for (int i = 0; i <= ViewConfiguration.getLongPressTimeout() / 100; i++) // the press, then the long press it schedules
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Lifting after the long press fired must not also count as a click.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must be showing and name the zoonkan held, and no screen may have started.
        assertTrue(d.isShowing() && texts(d.getWindow().getDecorView()).contains("نام زونکن: " + name));
        assertNull(shadowOf(a).getNextStartedActivity());
        d.dismiss();
    }
}
