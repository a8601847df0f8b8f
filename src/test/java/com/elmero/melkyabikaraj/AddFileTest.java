/*
 * Drives the add and edit screens end to end through AppTest's helpers against the test office
 * server. Each test logs in, navigates by tapping visible text, fills fields and saves, then reads
 * the resulting list, card and detail screens to check what the server stored. save ties a save to
 * the toast that sabtfile shows and to the form finishing, so a test moves on only once the
 * request has returned.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A new file from MainActivity and the city screen, and editing a file from the detail's calls sheet. */
public class AddFileTest extends AppTest {

    private static String count(Activity main, String zoonkan) {
        // Reads the count on a zoonkan card: the card's name view is found by its text, and its
        // parent holds the txt3 count.
        return ((TextView) ((View) find(main.getWindow().getDecorView(), zoonkan).getParent()).findViewById(R.id.txt3)).getText().toString();
    }

    private void save(Activity form, String toast) {
        click(form, "ثبت");
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isFinishing());
    }

    @Test
    public void ownerAddsAFileFromTheZoonkanScreen() {
        zonkanshahrhaActivity home = admin("09120000001");
        MainActivity main = main(home, "کرج");
        assertEquals("1", count(main, "پیش فروش"));
        main.findViewById(R.id.menu_addfile).performClick();
        addfilejadidActivity form = follow(main, addfilejadidActivity.class);
        assertEquals("پیش فروش - آپارتمان", ((Spinner) form.findViewById(R.id.addfilezoonkan)).getSelectedItem());

        // Without an owner name, sabtfile returns right after setError, so no request, toast or
        // finish follows.
        click(form, "ثبت");
        assertEquals("این مورد را وارد کنید", ((EditText) form.findViewById(R.id.addfilemalek)).getError());
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        type(form, R.id.addfilemalek, "سینا راد");
        type(form, R.id.addfilemobile, "09121110099");
        type(form, R.id.addfilemetrajbana, "130");
        // Typed without separators; the detail screen shows it grouped as 11,000,000,000.
        type(form, R.id.addfilegheymatkol, "11000000000");
        ((CheckBox) form.findViewById(R.id.addfileasansor)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.addfilejahat2)).setChecked(true);
        save(form, "فایل ثبت شد");

        main = main(home, "کرج");
        assertEquals("2", count(main, "پیش فروش"));
        listfilehaActivity l = list(main, "پیش فروش");
        // The new file takes the next code and is listed above the older one.
        assertEquals(List.of("14", "13"), codes(l));
        String s = shown(detail(l, "14"));
        // shown joins the texts with newlines, so each label and its value appear as the label, a
        // newline, then the value.
        for (String field : List.of("نام مالک\nسینا راد", "شماره همراه\n09121110099", "متراژ بنا\n130", "قیمت کل\n11,000,000,000", "جهت واحد\nجنوبی", "آسانسور"))
            assertTrue(field, s.contains(field));

        Dialog search = dialog(l, R.id.bottomsearch);
        ((EditText) search.findViewById(R.id.malekname)).setText("سینا");
        press(search, "جستجو");
        listfilehaActivity found = follow(l, listfilehaActivity.class);
        // The search result list loads asynchronously, so the test waits for its cards.
        waitFor(() -> codes(found).size() > 0);
        assertEquals(List.of("14"), codes(found));
    }

    @Test
    public void adviserNeedsTheRightToAddFromTheCityScreen() {
        zonkanshahrhaActivity home = adviser("hamid", "hamid123");
        home.findViewById(R.id.menu_addfile).performClick();
        // An adviser without the add right gets a refusal toast, and no screen is started.
        waitFor(() -> "دسترسی ندارید".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());

        // Clears the saved login so that the next login uses the new adviser's credentials.
        logout();
        home = adviser("ali", "ali123");
        home.findViewById(R.id.menu_addfile).performClick();
        addfilejadidActivity form = follow(home, addfilejadidActivity.class);
        // Only the owner name is required, so this minimal form saves.
        type(form, R.id.addfilemalek, "مینا صالحی");
        save(form, "فایل ثبت شد");
        listfilehaActivity l = list(main(home, "همه"), "همه");
        assertEquals("14", codes(l).get(0));
        // The card names the adviser who added the file.
        assertTrue(texts(card(l, "14")).contains("علی حسینی"));
    }

    @Test
    public void editFromTheCallsSheet() {
        MainActivity main = main(admin("09120000001"), "کرج");
        filedetailActivity d = detail(list(main, "آپارتمان"), "1");
        click(d, "اطلاعات تماس و عملیات");
        press(ShadowDialog.getLatestDialog(), "ویرایش فایل");
        editfileActivity form = follow(d, editfileActivity.class);
        assertEquals("احمد کاظمی", ((EditText) form.findViewById(R.id.addfilemalek)).getText().toString());
        // The form shows the stored price as raw digits, filled straight from the file's jsondata.
        assertEquals("8500000000", ((EditText) form.findViewById(R.id.addfilegheymatkol)).getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.addfileparking)).isChecked());
        assertTrue(((RadioButton) form.findViewById(R.id.addfilejahat1)).isChecked());
        assertEquals("فروش - آپارتمان", ((Spinner) form.findViewById(R.id.addfilezoonkan)).getSelectedItem());

        // Saving posts with idfile to the edit endpoint; the list card and the detail both show
        // the new price grouped.
        type(form, R.id.addfilegheymatkol, "9000000000");
        save(form, "ویرایش شد");
        listfilehaActivity l = list(main, "آپارتمان");
        assertTrue(texts(card(l, "1")).contains("کل:9,000,000,000"));
        assertTrue(shown(detail(l, "1")).contains("قیمت کل\n9,000,000,000"));
    }
}
