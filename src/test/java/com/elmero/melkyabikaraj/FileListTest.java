/*
 * Robolectric tests that drive the file-list screen through its own cards, dialogs and toasts, and
 * check which file codes it shows and in what order. They cover scrolling, private and VIP files,
 * sorting, filtering and search. Pages, toasts and images arrive asynchronously, so each check
 * first polls with waitFor until the awaited state appears. Every expected code list is a fixed
 * value, so changing the listed files changes these expectations.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The file lists, paging, private and VIP files, and the bottom bar's sort, filter and search. */
public class FileListTest extends AppTest {
    /**
     * The ten codes of the first page of the all-files list in its default order. Tests that clear
     * a filter, or that scroll while offline, expect exactly this page back.
     */
    static final List<String> ALL = List.of("13", "9", "8", "2", "1", "7", "3", "10", "5", "6");

    @Test
    public void allFilesComePageByPageOnScrolling() {
        listfilehaActivity l = list(main(demo(), "همه"), "همه");
        assertEquals(ALL, codes(l));
        // The first page holds ten codes, so an eleventh only exists once a scroll has loaded page
        // two.
        waitFor(() -> scrolled(l) && codes(l).size() > 10);
        assertEquals("11", codes(l).get(10));
        // Page two adds only codes 11 and 12, after the first ten.
        waitFor(() -> codes(l).size() == 12);
        assertEquals("12", codes(l).get(11));
    }

    @Test
    public void privateFileOnlyForItsOwner() {
        listfilehaActivity l = list(main(admin("09120000001"), "کرج"), "آپارتمان");
        // File 4 is private, so it is listed only while its owner is logged in. Its card carries
        // the private label, and the adviser's list below lacks it.
        assertEquals(List.of("4", "8", "2", "1"), codes(l));
        assertTrue(texts(card(l, "4")).contains("فایل شخصی"));
        logout();
        assertEquals(List.of("8", "2", "1"), codes(list(main(adviser("ali", "ali123"), "کرج"), "آپارتمان")));
    }

    @Test
    public void lockedVipFileOffersShowOrExtend() {
        listfilehaActivity l = list(main(demo(), "همه"), "همه");
        // Without a subscription, another office's VIP file shows its exact address as a dash
        // after the street.
        assertTrue(texts(card(l, "2")).contains("گوهردشت، خیابان بهار -"));
        card(l, "2").performClick();
        // Tapping a locked VIP card opens a dialog with two choices. Each choice is checked by the
        // activity it starts.
        press(ShadowDialog.getLatestDialog(), "مشاهده فایل");
        assertEquals(filedetailActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        card(l, "2").performClick();
        press(ShadowDialog.getLatestDialog(), "تمدید اشتراک");
        assertEquals(eshterakActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // the office's own VIP file opens at once
        logout();
        listfilehaActivity own = list(main(adviser("ali", "ali123"), "همه"), "همه");
        detail(own, "2");
    }

    @Test
    public void sortByFieldAndDirection() {
        listfilehaActivity l = list(main(demo(), "همه"), "همه");
        Dialog d = dialog(l, R.id.bottomsort);
        press(d, "کد فایل");
        press(d, "صعودی");
        press(d, "مرتب کن");
        waitFor(() -> codes(l).size() == 10);
        // Ascending by code, a page of ten skips private file 4 and stops at 11, leaving 12 and 13
        // for later pages.
        assertEquals(List.of("1", "2", "3", "5", "6", "7", "8", "9", "10", "11"), codes(l));
        d = dialog(l, R.id.bottomsort);
        // Reopening the dialog shows the last sort field and direction still checked, so the
        // choice is kept between openings.
        assertTrue(((RadioButton) d.findViewById(R.id.codefilesort)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.orderbydeasc)).isChecked());
    }

    @Test
    public void filterByRangesFeaturesDirectionAndPosition() {
        listfilehaActivity l = list(main(demo(), "همه"), "همه");
        Dialog d = dialog(l, R.id.filter);
        ((EditText) d.findViewById(R.id.metrajaz)).setText("100");
        ((EditText) d.findViewById(R.id.metrajta)).setText("200");
        ((EditText) d.findViewById(R.id.gheymatkolta)).setText("10000000000");
        // The price field groups digits with commas as it is typed.
        assertEquals("10,000,000,000", ((EditText) d.findViewById(R.id.gheymatkolta)).getText().toString());
        ((CheckBox) d.findViewById(R.id.filterasansor)).setChecked(true);
        ViewGroup radios = d.findViewById(R.id.containerformha);
        press(radios.getChildAt(0), "شمالی"); // موقعیت ملک
        press(radios.getChildAt(1), "شمالی"); // جهت واحد
        press(d, "اعمال فیلتر");
        waitFor(() -> codes(l).size() > 0);
        // Only files 13 and 1 pass every condition at once: 100 to 200 metres, a price up to the
        // bound, an elevator, and north for both radio groups.
        assertEquals(List.of("13", "1"), codes(l));
        ImageView icon = l.findViewById(R.id.filter);
        // The filter icon is tinted red while any filter is applied and white again after the
        // filters are removed.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        d = dialog(l, R.id.filter);
        // Reopening the dialog keeps the values entered before.
        assertEquals("100", ((EditText) d.findViewById(R.id.metrajaz)).getText().toString());
        press(d, "حذف فیلترها");
        waitFor(() -> codes(l).size() == 10);
        assertEquals(ALL, codes(l));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    @Test
    public void filtersOnPromptClearsThem() {
        MainActivity main = main(demo(), "همه");
        listfilehaActivity l = list(main, "همه");
        Dialog d = dialog(l, R.id.filter);
        ((CheckBox) d.findViewById(R.id.filterasansor)).setChecked(true);
        press(d, "اعمال فیلتر");
        waitFor(() -> codes(l).size() > 0);
        // The elevator alone matches six files, including 11 and 12, which are not on the
        // unfiltered first page.
        assertEquals(List.of("13", "2", "1", "7", "11", "12"), codes(l));

        listfilehaActivity again = list(main, "همه");
        // Opening the list again while a filter is still set shows a prompt. Meanwhile the list
        // keeps the six filtered codes until the positive button clears the filters and reloads
        // the full first page.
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
        listfilehaActivity l = list(main(demo(), "کرج"), "آپارتمان");
        assertEquals(List.of("8", "2", "1"), codes(l));
        ImageView plain = card(l, "1").findViewById(R.id.imgagahi);
        waitFor(() -> plain.getDrawable() instanceof BitmapDrawable);
        Bitmap image = ((BitmapDrawable) plain.getDrawable()).getBitmap();

        Dialog d = dialog(l, R.id.bottomsearch);
        EditText code = d.findViewById(R.id.codefile), owner = d.findViewById(R.id.malekname);
        press(d, "جستجو");
        // An empty search marks the code field with an error and shows no toast.
        assertEquals("هیچ اطلاعاتی وارد نشده", code.getError());
        assertNull(ShadowToast.getTextOfLatestToast());
        for (String elsewhere : List.of("کیوان", "مهدی")) { // 12: Tehran in this zoonkan; 3: Karaj in another zoonkan
            ShadowToast.reset();
            owner.setText(elsewhere);
            press(d, "جستجو");
            // A name that matches only outside this location or folder gives the "nothing found"
            // toast instead of opening a list.
            waitFor(() -> "موردی یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        }
        owner.setText("احمد");
        press(d, "جستجو");
        // A match opens a new list screen holding only the found files.
        listfilehaActivity found = follow(l, listfilehaActivity.class);
        waitFor(() -> codes(found).size() > 0);
        for (int i = 0; i < 5; i++) idle();
        assertEquals(List.of("1"), codes(found));
        // the file has a video: its image carries the play mark
        Bitmap marked = ((BitmapDrawable) ((ImageView) card(found, "1").findViewById(R.id.imgagahi)).getDrawable()).getBitmap();
        // Equal widths but different pixels show that the play mark is drawn onto the same image
        // rather than replacing it.
        assertEquals(image.getWidth(), marked.getWidth());
        assertTrue(!image.sameAs(marked));
    }

    @Test
    public void aFailedPageSaysSoAndIsAskedForAgainOnTheNextScroll() {
        listfilehaActivity l = list(main(demo(), "همه"), "همه");
        offline();
        View progress = l.findViewById(R.id.loginprogressBar);
        // Once offline, the next scroll shows the progress bar for a page that cannot arrive.
        waitFor(() -> scrolled(l) && progress.getVisibility() == View.VISIBLE);
        waitFor(() -> "مشکلی رخ داده مجدد سعی کنید".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the bar is hidden again and the first page stays as it was.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(ALL, codes(l));
        int[] asked = {0};
        // The page number asked for is read from the "page0" preferences. The lambda stores it in
        // an array cell because it cannot assign a local variable.
        waitFor(() -> scrolled(l) && progress.getVisibility() == View.VISIBLE && (asked[0] = app.getSharedPreferences("page0", 0).getInt("page", 0)) > 0);
        // Page 2 is asked for again, so the failed page was not counted as loaded.
        assertEquals(2, asked[0]);
    }
}
