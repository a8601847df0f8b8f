/*
 * Checks a file's detail screen and the actions on its calls sheet against the office server's
 * seed data. detailOf reaches a file from the home screen through the "همه" city and "همه" zoonkan
 * cards, calls opens the sheet and returns the latest dialog, and slide waits until the slider's
 * current page holds a loaded bitmap. The tests cover the shown fields, the slider turning, the
 * fullscreen view, the video screen, the dial and share intents, bookmarking, reporting and
 * removal rights.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The file detail, its sliders and videos, and the actions of its calls sheet. */
public class FileDetailTest extends AppTest {

    private filedetailActivity detailOf(zonkanshahrhaActivity home, String code) {
        // The first "همه" is a city card on the home screen. The second is the zoonkan card for
        // all files.
        return detail(list(main(home, "همه"), "همه"), code);
    }

    private Dialog calls(filedetailActivity d) {
        click(d, "اطلاعات تماس و عملیات");
        return ShadowDialog.getLatestDialog();
    }

    private Bitmap slide(filedetailActivity d) {
        ImageView page = d.findViewById(R.id.iv_auto_image_slider);
        // The page's drawable becomes a BitmapDrawable only once its image has loaded, so earlier
        // reads would see a placeholder.
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) page.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailShowsFieldsSlidersAndVideos() {
        filedetailActivity d = detailOf(demo(), "1");
        String s = shown(d);
        // shown joins texts with newlines, so each label must be followed directly by its value's
        // view.
        for (String field : List.of("نام مالک\nاحمد کاظمی", "شماره همراه\n09121110001", "قیمت کل\n8,500,000,000", "شهر\nکرج",
                "منطقه\nعظیمیه", "جهت واحد\nشمالی", "نمای ساختمان\nترکیبی", "شناسه فایل\n1"))
            assertTrue(field, s.contains(field));
        assertTrue(s.contains("آسانسور") && !s.contains("فایل VIP"));
        // The slide counter reads 2, the number of images this file has.
        assertEquals("2", ((android.widget.TextView) d.findViewById(R.id.tedadslide)).getText().toString());

        Bitmap first = slide(d);
        // Three seconds of looper time give the slider's timer the chance to move to the second
        // page.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the second page loads in real time while the looper's clock moves a millisecond a step, so the slider can't turn back first
        ImageView page = d.findViewById(R.id.iv_auto_image_slider);
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap() != first,
                Duration.ofMillis(1));
        assertFalse(first.sameAs(slide(d)));

        click(d, "نمایش تمام صفحه تصاویر");
        // The fullscreen slider shows, and back closes it without finishing the screen.
        assertTrue(d.findViewById(R.id.image_slider).isShown());
        d.onBackPressed();
        assertFalse(d.findViewById(R.id.image_slider).isShown());
        assertFalse(d.isFinishing());

        click(d, "مشاهده فیلم ها");
        VideoView video = follow(d, videoslider.class).findViewById(R.id.videosliderview);
        // The video screen plays the file's first video from the server's UserFiles path.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/UserFiles/v1.mp4"));
    }

    @Test
    public void fileWithoutImagesShowsTheDefaultImageAndNoVideos() {
        filedetailActivity d = detailOf(demo(), "3");
        // the one page is the default image (its address is written in the app, out of reach of the server setting)
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.imageSlider)).getChildCount());
        click(d, "نمایش تمام صفحه تصاویر");
        // With only the default image, no fullscreen view opens and no video button is shown.
        assertFalse(d.findViewById(R.id.image_slider).isShown());
        assertNull(find(d.getWindow().getDecorView(), "مشاهده فیلم ها"));
    }

    @Test
    public void callsSheetDialsEachNumberAndShares() {
        filedetailActivity d = detailOf(demo(), "1");
        Dialog sheet = calls(d);
        assertEquals("احمد کاظمی", ((TextView) sheet.findViewById(R.id.cvtxtmalek)).getText().toString());
        // Each of the four numbers starts an ACTION_DIAL intent whose data is "tel:" plus the
        // number's shown text.
        for (int id : new int[] {R.id.cvtxtmobile1, R.id.cvtxtmobile2, R.id.cvtxttell1, R.id.cvtxttell2}) {
            TextView number = sheet.findViewById(id);
            number.performClick();
            Intent dial = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + number.getText(), dial.getDataString());
        }
        press(sheet, "اشتراک گذاری");
        Intent chooser = shadowOf(d).getNextStartedActivity();
        // The share goes through a chooser, which carries the real send intent as EXTRA_INTENT.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("کاربر نمایشی") && text.contains("09130000000") && text.contains("/UserFiles/a1.jpg"));
        // The shared text carries the logged-in demo user's name and number and the image path. It
        // does not carry the owner's mobile shown on the detail, or "کوچه لاله".
        assertFalse(text, text.contains("09121110001") || text.contains("کوچه لاله"));
    }

    @Test
    public void bookmarkShowsInTheBookmarkList() {
        listfilehaActivity l = list(main(demo(), "همه"), "همه");
        Button bookmark = calls(detail(l, "1")).findViewById(R.id.bookmark);
        bookmark.performClick();
        // The button turns green at once, before the server's "ذخیره شد" toast arrives.
        assertEquals(Color.GREEN, bookmark.getCurrentTextColor());
        waitFor(() -> "ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));

        l.findViewById(R.id.pinshode).performClick();
        bookmarkActivity marks = follow(l, bookmarkActivity.class);
        waitFor(() -> codes(marks).size() > 0);
        // The bookmark list shows file 1 after the seed's bookmarks 6 and 2, with its area on the
        // card.
        assertEquals(List.of("6", "2", "1"), codes(marks));
        assertTrue(texts(marks.getWindow().getDecorView()).contains("متراژ:300"));
    }

    @Test
    public void reportNeedsALoginAndADescription() {
        filedetailActivity d = detailOf(demo(), "1");
        press(calls(d), "گزارش مشکل");
        follow(d, login2Activity.class);
        // After the demo's report tap leads to login, helper still reports no owner or adviser, as
        // an empty string.
        assertEquals("", new helper(app).adminOrMoshaver());

        MainActivity main = main(admin("09120000001"), "کرج");
        Dialog sheet = calls(detail(list(main, "آپارتمان"), "1"));
        press(sheet, "گزارش مشکل");
        Dialog report = ShadowDialog.getLatestDialog();
        press(report, "ثبت گزارش");
        EditText text = report.findViewById(R.id.tozihatreport);
        // An empty description sets the field's error, and the report dialog stays open.
        assertEquals("توضیحات را وارد کنید", text.getError());
        assertTrue(report.isShowing());
        ((CheckBox) find(report.getWindow().getDecorView(), "فروش رفته")).setChecked(true);
        text.setText("مالک جواب نمی دهد");
        press(report, "ثبت گزارش");
        waitFor(() -> "گزارش شما ثبت شد در صورت نیاز با شما تماس خواهیم گرفت".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(report.isShowing());

        main.findViewById(R.id.menu_reports).performClick();
        listreportActivity reports = follow(main, listreportActivity.class);
        // The reports list shows the checked reason, " , ", the description, and the reporter's
        // mobile in parentheses.
        waitFor(() -> shown(reports).contains("فروش رفته , مالک جواب نمی دهد(09120000001)"));
    }

    @Test
    public void removeNeedsTheRightAndAsksFirst() {
        Dialog sheet = calls(detail(list(main(adviser("hamid", "hamid123"), "کرج"), "آپارتمان"), "1"));
        press(sheet, "حذف فایل");
        // Adviser hamid gets only the no-access toast. The sheet is still the latest dialog, so no
        // confirm opened.
        waitFor(() -> "دسترسی ندارید".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(sheet, ShadowDialog.getLatestDialog());

        // Clears the saved login so the next login is not the saved one.
        logout();
        MainActivity main = main(adviser("ali", "ali123"), "کرج");
        filedetailActivity d = detail(list(main, "آپارتمان"), "1");
        press(calls(d), "حذف فایل");
        View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(ask).contains("فایل حذف شود؟"));
        press(ask, "حذف");
        waitFor(() -> "حذف شد".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isFinishing());
        // Reloading the apartment list after the removal leaves only files 8 and 2.
        assertEquals(List.of("8", "2"), codes(list(main, "آپارتمان")));
    }

    @Test
    public void shareKeepsTheFileFieldsAndPutsTheContactForTheOwner() {
        filedetailActivity d = detailOf(demo(), "1");
        // Shares twice from the same screen. Each text must hold the lines, with exactly one owner
        // line, so the second share does not add to the first.
        for (int i = 0; i < 2; i++) {
            press(calls(d), "اشتراک گذاری");
            Intent chooser = shadowOf(d).getNextStartedActivity();
            String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            // Each line must end in a newline, and the land-area line is present even with no
            // value after it.
            for (String line : List.of("متراژ بنا : 120", "متراژ زمین : ", "تعداد اتاق : 2", "طبقه : 3", "نام مالک:کاربر نمایشی", "شماره همراه:09130000000"))
                assertTrue(text, text.contains(line + "\n"));
            assertFalse(text, text.contains("احمد کاظمی"));
            assertEquals(text, 1, text.split("نام مالک").length - 1);
        }
    }
}
