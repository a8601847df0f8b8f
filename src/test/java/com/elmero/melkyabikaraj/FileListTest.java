package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Issue 6.1-6.4: the file lists, paging, private and VIP files, and the bottom bar's sort, filter and search. */
public class FileListTest extends AppTest {
    static final List<String> ALL = List.of("13", "9", "8", "2", "1", "7", "3", "10", "5", "6");

    // ---- helpers, also used by FileDetailTest and AddFileTest

    /** Taps the card (the nearest clickable view) that shows text. */
    static void tap(AppTest t, Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        t.idle();
    }

    /** From the city screen, a city card to MainActivity with its zoonkan cards. */
    static MainActivity main(AppTest t, zonkanshahrhaActivity home, String city) {
        tap(t, home, city);
        MainActivity main = t.follow(home, MainActivity.class);
        t.waitFor(() -> ((ViewGroup) main.findViewById(R.id.mainzonkanha)).getChildCount() > 1);
        return main;
    }

    /** A zoonkan card ("همه" for all files) to its loaded file list. */
    static listfilehaActivity list(AppTest t, MainActivity main, String zoonkan) {
        tap(t, main, zoonkan);
        listfilehaActivity l = t.follow(main, listfilehaActivity.class);
        t.waitFor(() -> codes(l).size() > 0);
        return l;
    }

    /** The file codes of the cards on a list screen, top to bottom. */
    static List<String> codes(Activity l) {
        ViewGroup gl = l.findViewById(R.id.gvlistfileha);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < gl.getChildCount(); i++) out.add(((TextView) gl.getChildAt(i).findViewById(R.id.shomarefile)).getText().toString());
        return out;
    }

    static View card(Activity l, String code) {
        return ((ViewGroup) l.findViewById(R.id.gvlistfileha)).getChildAt(codes(l).indexOf(code));
    }

    static filedetailActivity detail(AppTest t, Activity l, String code) {
        card(l, code).findViewById(R.id.carviewFL).performClick();
        return t.follow(l, filedetailActivity.class);
    }

    /** What the drawer's logout clears, so that the next login is not the saved one. */
    static void logout(Context app) {
        app.getSharedPreferences("login", 0).edit().clear().commit();
        app.getSharedPreferences("loginUser", 0).edit().clear().commit();
    }

    static Dialog dialog(AppTest t, Activity a, int icon) {
        a.findViewById(icon).performClick();
        t.idle();
        return ShadowDialog.getLatestDialog();
    }

    static void press(AppTest t, View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
        t.idle();
    }

    // ---- tests

    @Test
    public void allFilesComePageByPageOnScrolling() throws Exception {
        listfilehaActivity l = list(this, main(this, demo(), "همه"), "همه");
        assertEquals(ALL, codes(l));
        ScrollView sc = l.findViewById(R.id.sc);
        // Robolectric draws no frames, so the frame's scroll-changed dispatch after the user's scroll is made here
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        waitFor(() -> {
            sc.scrollTo(0, sc.getChildAt(0).getBottom());
            try {
                dispatch.invoke(sc.getViewTreeObserver());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return codes(l).size() > 10;
        });
        assertEquals("11", codes(l).get(10));
        waitFor(() -> codes(l).size() == 12);
        assertEquals("12", codes(l).get(11));
    }

    @Test
    public void privateFileOnlyForItsOwner() {
        listfilehaActivity l = list(this, main(this, admin("09120000001"), "کرج"), "آپارتمان");
        assertEquals(List.of("4", "8", "2", "1"), codes(l));
        assertTrue(texts(card(l, "4")).contains("فایل شخصی"));
        logout(app);
        assertEquals(List.of("8", "2", "1"), codes(list(this, main(this, adviser("ali", "ali123"), "کرج"), "آپارتمان")));
    }

    @Test
    public void lockedVipFileOffersShowOrExtend() {
        listfilehaActivity l = list(this, main(this, demo(), "همه"), "همه");
        assertTrue(texts(card(l, "2")).contains("گوهردشت، خیابان بهار -"));
        card(l, "2").findViewById(R.id.carviewFL).performClick();
        press(this, ShadowDialog.getLatestDialog().getWindow().getDecorView(), "مشاهده فایل");
        assertEquals(filedetailActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        card(l, "2").findViewById(R.id.carviewFL).performClick();
        press(this, ShadowDialog.getLatestDialog().getWindow().getDecorView(), "تمدید اشتراک");
        assertEquals(eshterakActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // the office's own VIP file opens at once
        logout(app);
        listfilehaActivity own = list(this, main(this, adviser("ali", "ali123"), "همه"), "همه");
        detail(this, own, "2");
    }

    @Test
    public void sortByFieldAndDirection() {
        listfilehaActivity l = list(this, main(this, demo(), "همه"), "همه");
        Dialog d = dialog(this, l, R.id.bottomsort);
        press(this, d.getWindow().getDecorView(), "کد فایل");
        press(this, d.getWindow().getDecorView(), "صعودی");
        press(this, d.getWindow().getDecorView(), "مرتب کن");
        waitFor(() -> codes(l).size() == 10);
        assertEquals(List.of("1", "2", "3", "5", "6", "7", "8", "9", "10", "11"), codes(l));
        d = dialog(this, l, R.id.bottomsort);
        assertTrue(((RadioButton) d.findViewById(R.id.codefilesort)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.orderbydeasc)).isChecked());
    }

    @Test
    public void filterByRangesFeaturesDirectionAndPosition() {
        listfilehaActivity l = list(this, main(this, demo(), "همه"), "همه");
        Dialog d = dialog(this, l, R.id.filter);
        ((EditText) d.findViewById(R.id.metrajaz)).setText("100");
        ((EditText) d.findViewById(R.id.metrajta)).setText("200");
        ((EditText) d.findViewById(R.id.gheymatkolta)).setText("10000000000");
        assertEquals("10,000,000,000", ((EditText) d.findViewById(R.id.gheymatkolta)).getText().toString());
        ((CheckBox) d.findViewById(R.id.filterasansor)).setChecked(true);
        ViewGroup radios = d.findViewById(R.id.containerformha);
        press(this, radios.getChildAt(0), "شمالی"); // موقعیت ملک
        press(this, radios.getChildAt(1), "شمالی"); // جهت واحد
        press(this, d.getWindow().getDecorView(), "اعمال فیلتر");
        waitFor(() -> codes(l).size() > 0);
        assertEquals(List.of("13", "1"), codes(l));
        ImageView icon = l.findViewById(R.id.filter);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        d = dialog(this, l, R.id.filter);
        assertEquals("100", ((EditText) d.findViewById(R.id.metrajaz)).getText().toString());
        press(this, d.getWindow().getDecorView(), "حذف فیلترها");
        waitFor(() -> codes(l).size() == 10);
        assertEquals(ALL, codes(l));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    @Test
    public void filtersOnPromptClearsThem() {
        MainActivity main = main(this, demo(), "همه");
        listfilehaActivity l = list(this, main, "همه");
        Dialog d = dialog(this, l, R.id.filter);
        ((CheckBox) d.findViewById(R.id.filterasansor)).setChecked(true);
        press(this, d.getWindow().getDecorView(), "اعمال فیلتر");
        waitFor(() -> codes(l).size() > 0);
        assertEquals(List.of("13", "2", "1", "7", "11", "12"), codes(l));

        listfilehaActivity again = list(this, main, "همه");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("فیلتر روشن است"));
        assertEquals(6, codes(again).size());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> codes(again).size() == 10);
        assertEquals(ALL, codes(again));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchWithinLocationAndZoonkan() {
        listfilehaActivity l = list(this, main(this, demo(), "کرج"), "آپارتمان");
        assertEquals(List.of("8", "2", "1"), codes(l));
        ImageView plain = card(l, "1").findViewById(R.id.imgagahi);
        waitFor(() -> plain.getDrawable() instanceof BitmapDrawable);
        Bitmap image = ((BitmapDrawable) plain.getDrawable()).getBitmap();

        Dialog d = dialog(this, l, R.id.bottomsearch);
        EditText code = d.findViewById(R.id.codefile), owner = d.findViewById(R.id.malekname);
        press(this, d.getWindow().getDecorView(), "جستجو");
        assertEquals("هیچ اطلاعاتی وارد نشده", code.getError());
        assertNull(ShadowToast.getTextOfLatestToast());
        for (String elsewhere : List.of("کیوان", "مهدی")) { // 12: Tehran in this zoonkan; 3: Karaj in another zoonkan
            ShadowToast.reset();
            owner.setText(elsewhere);
            press(this, d.getWindow().getDecorView(), "جستجو");
            waitFor(() -> "موردی یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        }
        owner.setText("احمد");
        press(this, d.getWindow().getDecorView(), "جستجو");
        listfilehaActivity found = follow(l, listfilehaActivity.class);
        waitFor(() -> codes(found).size() > 0);
        for (int i = 0; i < 5; i++) idle();
        assertEquals(List.of("1"), codes(found));
        // the file has a video: its image carries the play mark
        Bitmap marked = ((BitmapDrawable) ((ImageView) card(found, "1").findViewById(R.id.imgagahi)).getDrawable()).getBitmap();
        assertEquals(image.getWidth(), marked.getWidth());
        assertTrue(!image.sameAs(marked));
    }
}
