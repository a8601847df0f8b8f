/*
 * Runs the customer screens end to end against the office server that AppTest starts. Each test
 * logs in as the office owner (by mobile and code) or as an adviser (by username and password),
 * opens the customer list from the home button, and then adds, edits, removes or browses through
 * the private helpers at the end. The helpers customers, addForm and related each wait until their
 * screen has loaded, so the tests can assert at once. back stops and restarts a covered screen,
 * and the tests rely on that restart to reload it. Offline cases either stop the server or point
 * the server property at a port where nothing listens.
 */
package com.elmero.melkyabikaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.clans.fab.FloatingActionButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Customers: the list, remove, a customer's files, add, edit, the duplicate mobile, the customers of a file. */
public class CustomerTest extends AppTest {
    /**
     * MOHAMMAD and SARA are whole row texts, the name followed by the mobile in parentheses. find
     * compares texts with equals, so a change in the row format breaks every lookup that uses
     * them.
     */
    static final String OWNER = "09120000001", MOHAMMAD = "محمد رضایی(09351111111)", SARA = "سارا احمدی(09352222222)";

    @Test
    public void listShowsTheOfficeCustomersWithEditAndRemoveOnOwnOnes() {
        // Adviser ali gets the office's customers but not "حسین کریمی", and gets edit and remove
        // buttons on SARA's row only, as the next asserts check.
        moshtarihaActivity list = customers(adviser("ali", "ali123"));
        assertFalse(shown(list).contains("حسین کریمی"));
        // row returns the parent of the name view, so each button is looked up inside its own row
        // and not in a neighbour's.
        View mine = row(list, SARA), other = row(list, MOHAMMAD);
        assertTrue(mine.findViewById(R.id.editmoshtari).isShown() && mine.findViewById(R.id.hazfmoshtari).isShown());
        assertFalse(other.findViewById(R.id.editmoshtari).isShown() || other.findViewById(R.id.hazfmoshtari).isShown());
        // Remove opens a confirm dialog. After its button is pressed the list reloads without SARA
        // and still holds MOHAMMAD.
        mine.findViewById(R.id.hazfmoshtari).performClick();
        press(ShadowDialog.getLatestDialog(), "حذف");
        waitFor(() -> !shown(list).contains(SARA));
        assertTrue(shown(list).contains(MOHAMMAD));
    }

    @Test
    public void removeAsksAndReloadsWithoutTheCustomer() {
        moshtarihaActivity list = customers(admin(OWNER));
        row(list, MOHAMMAD).findViewById(R.id.hazfmoshtari).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("مشتری حذف شود؟"));
        press(ShadowDialog.getLatestDialog(), "حذف");
        waitFor(() -> !shown(list).contains(MOHAMMAD));
        assertTrue(shown(list).contains(SARA));
    }

    /** Seed office 3 has one customer with no wishes, so every file its owner sees matches: 11, a page and one more. */
    @Test
    public void customerFilesPageOnScrollAndOpenTheDetail() {
        moshtarihaActivity list = customers(admin("09120000003"));
        click(list, "نیما اکبری(09355555555)");
        moshtarifilesActivity files = follow(list, moshtarifilesActivity.class);
        // Pins the first page at exactly 10 cards. scrolled always returns true, so the next
        // waitFor scrolls again on each pass until the eleventh card arrives.
        waitFor(() -> codes(files).size() == 10);
        waitFor(() -> scrolled(files) && codes(files).size() == 11);
        // The eleventh card, the one the scroll brought, is file "12".
        assertEquals("12", codes(files).get(10));
        card(files, "2").performClick(); // another office's VIP file, and no subscription
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("تمدید اشتراک"));
        // Tapping file 2 shows only the renewal dialog and starts no screen.
        assertNull(shadowOf(files).getNextStartedActivity());
        card(files, "13").performClick();
        assertTrue(shown(follow(files, filedetailActivity.class)).contains("مهرشهر، فاز 4"));
    }

    @Test
    public void addCustomerWithDealTypesRegionRangesAndFeatures() {
        moshtarihaActivity list = customers(admin(OWNER));
        addmoshtariActivity add = addForm(list);
        type(add, R.id.namefamily, "ندا کاظمی");
        type(add, R.id.mobile, "09356666666");
        click(add, "اجاره");
        // Choosing the deal type writes "اجاره - " into the summary before any property type.
        // Under rent, "زمین" is not offered in the second form container.
        assertEquals("اجاره - ", text(add, R.id.noezoonkanname));
        assertNull(find(add.findViewById(R.id.containerformha2), "زمین"));
        click(add, "آپارتمان");
        assertEquals("اجاره - آپارتمان ", text(add, R.id.noezoonkanname));
        type(add, R.id.rahnta, "600000000");
        // The amount field adds separators as it is typed: 600000000 becomes "600,000,000".
        assertEquals("600,000,000", text(add, R.id.rahnta));
        // Typing part of the province name fills the picker list. pick waits for the wanted row to
        // appear before tapping it.
        type(add, R.id.ostan, "کر");
        pick(add, R.id.searchostan, "کرج");
        pick(add, R.id.searchshahr, "عظیمیه");
        // The regions field starts with " | " ahead of the picked region.
        assertEquals(" | عظیمیه", text(add, R.id.manategh));
        click(add, "پارکینگ");
        ViewGroup cards = add.findViewById(R.id.containerformha);
        find(cards.getChildAt(0), "شمالی").performClick(); // position
        find(cards.getChildAt(1), "شرقی").performClick(); // direction
        click(add, "ثبت");
        // A successful save finishes the form. The list only shows the new customer after back
        // restarts it.
        waitFor(add::isFinishing);
        back(list);
        waitFor(() -> shown(list).contains("ندا کاظمی(09356666666)"));
        click(list, "ندا کاظمی(09356666666)"); // the saved wishes match only the rented flat 3 in Azimieh
        moshtarifilesActivity files = follow(list, moshtarifilesActivity.class);
        waitFor(() -> codes(files).size() > 0);
        assertEquals(1, codes(files).size());
        assertEquals("3", codes(files).get(0));
    }

    @Test
    public void emptyRequiredFieldsGetErrorsInOrderAndNothingIsSent() {
        addmoshtariActivity add = addForm(customers(admin(OWNER)));
        // There are four required ids but only three values. Each pass presses save, expects the
        // error on the next empty field in this order, then fills that field. The fourth pass
        // leaves the regions field empty, so its error stays.
        int[] order = {R.id.namefamily, R.id.mobile, R.id.ostan, R.id.manategh};
        String[] values = {"ندا کاظمی", "09356666666", "کرج"};
        for (int i = 0; i < order.length; i++) {
            click(add, "ثبت");
            assertEquals("این فیلد را وارد کنید", String.valueOf(((EditText) add.findViewById(order[i])).getError()));
            assertEquals("ثبت", text(add, R.id.btnsabtmoshtari));
            if (i < values.length) type(add, order[i], values[i]);
        }
        // Ten idle rounds give any request time to return. The form must still be open, which
        // shows nothing was saved.
        for (int i = 0; i < 10; i++) idle();
        assertFalse(add.isFinishing());
    }

    @Test
    public void editOpensFilledAndSavesTheChange() {
        moshtarihaActivity list = customers(admin(OWNER));
        row(list, SARA).findViewById(R.id.editmoshtari).performClick();
        addmoshtariActivity edit = follow(list, addmoshtariActivity.class);
        // Waits on the checkbox because the form fills after the customer loads. The radio and
        // amount checks come after that point.
        waitFor(() -> ((CheckBox) find(edit.findViewById(R.id.containerformha2), "آپارتمان")).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.radioejare)).isChecked());
        assertEquals("سارا احمدی", text(edit, R.id.namefamily));
        assertEquals("600,000,000", text(edit, R.id.rahnta));
        type(edit, R.id.namefamily, "سارا احمدی نیا");
        click(edit, "ثبت تغییرات");
        waitFor(edit::isFinishing);
        back(list);
        waitFor(() -> shown(list).contains("سارا احمدی نیا(09352222222)"));
        assertFalse(shown(list).contains(SARA));
        // Two rows remain, so the edit replaced SARA's row and did not add one.
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.listmoshtari)).getChildCount());
    }

    @Test
    public void typedMobileOfAnExistingCustomerShowsTheDuplicateButton() {
        moshtarihaActivity list = customers(admin(OWNER));
        addmoshtariActivity add = addForm(list);
        View dup = add.findViewById(R.id.tekrari);
        // The duplicate button follows the typed mobile. It shows for an existing customer's
        // number, hides for a number one digit off, and shows again when the first number is typed
        // back.
        type(add, R.id.mobile, "09351111111");
        waitFor(dup::isShown);
        type(add, R.id.mobile, "09351111112");
        waitFor(() -> !dup.isShown());
        type(add, R.id.mobile, "09351111111");
        waitFor(dup::isShown);
        // Clicks every FloatingActionButton child of the duplicate view. One of them must start
        // the screen listing customers.
        for (int i = 0; i < ((ViewGroup) dup).getChildCount(); i++)
            if (((ViewGroup) dup).getChildAt(i) instanceof FloatingActionButton) ((ViewGroup) dup).getChildAt(i).performClick();
        follow(add, listmoshtarihaActivity.class);
    }

    @Test
    public void customersOfAFileWithEditAndRemove() {
        moshtarihaActivity list = customers(admin(OWNER));
        // From file 1, the related screen lists MOHAMMAD, written as name | mobile, but not SARA.
        listmoshtarihaActivity related = related(list, MOHAMMAD, "1");
        assertTrue(shown(related).contains("محمد رضایی | 09351111111"));
        assertFalse(shown(related).contains("سارا احمدی"));
        click(related, "ویرایش");
        addmoshtariActivity edit = follow(related, addmoshtariActivity.class);
        assertEquals("محمد رضایی", text(edit, R.id.namefamily));
        // Opened from the related screen, the form is in edit mode, as its save label shows.
        assertEquals("ثبت تغییرات", text(edit, R.id.btnsabtmoshtari));
        // The related screen is still running under the form, so its remove button can be used
        // directly.
        click(related, "حذف");
        press(ShadowDialog.getLatestDialog(), "حذف");
        waitFor(() -> !shown(related).contains("محمد رضایی"));
    }

    @Test
    public void adviserCannotChangeTheOfficeOwnersCustomer() {
        listmoshtarihaActivity related = related(customers(adviser("ali", "ali123")), MOHAMMAD, "1");
        click(related, "حذف");
        press(ShadowDialog.getLatestDialog(), "حذف");
        click(related, "ویرایش");
        addmoshtariActivity edit = follow(related, addmoshtariActivity.class);
        type(edit, R.id.namefamily, "محمد رضایی پور");
        click(edit, "ثبت تغییرات");
        // Saving the owner's customer as the adviser fails with the error toast. The button falls
        // back to "ثبت" and the form stays open.
        waitFor(() -> "مشکلی رخ داده مجدد سعی کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ثبت", text(edit, R.id.btnsabtmoshtari));
        assertFalse(edit.isFinishing());
        back(related);
        waitFor(() -> shown(related).contains("محمد رضایی | 09351111111"));
    }

    /** A file's customers lost to the network: the message, and no endless progress bar. */
    @Test
    public void aFilesCustomersLostToTheNetworkSaySo() {
        listmoshtarihaActivity related = related(customers(admin(OWNER)), MOHAMMAD, "1");
        // Only the reload started by back runs offline. It must show the error toast and leave no
        // progress bar spinning.
        offline();
        back(related);
        waitFor(() -> "مشکلی رخ داده مجدد سعی کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(related.findViewById(R.id.loginprogressBar).isShown());
    }

    /** Back from a file's detail, the customer's files are shown once. */
    @Test
    public void customerFilesAreNotDoubledOnReturn() {
        moshtarihaActivity list = customers(admin(OWNER));
        click(list, MOHAMMAD);
        moshtarifilesActivity files = follow(list, moshtarifilesActivity.class);
        waitFor(() -> codes(files).size() > 0);
        List<String> before = codes(files);
        detail(files, before.get(0));
        back(files);
        View progress = files.findViewById(R.id.loginprogressBar);
        // The progress bar showing right after the restart proves a reload began. Once it hides,
        // the codes must equal the earlier list, with no card added twice.
        assertTrue(progress.isShown());
        waitFor(() -> !progress.isShown());
        assertEquals(before, codes(files));
    }

    /** A next page lost to the network says so, and the next scroll asks for that same page again. */
    @Test
    public void aCustomersNextPageLostToTheNetworkIsAskedForAgain() {
        moshtarihaActivity list = customers(admin("09120000003"));
        click(list, "نیما اکبری(09355555555)");
        moshtarifilesActivity files = follow(list, moshtarifilesActivity.class);
        waitFor(() -> codes(files).size() == 10);
        System.setProperty("melkyabikaraj.server", "http://127.0.0.1:1"); // nothing listens there: offline for a while
        // Scrolls on each pass until the failed page shows its toast. The progress bar must then
        // be hidden.
        waitFor(() -> scrolled(files) && "مشکلی رخ داده مجدد سعی کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(files.findViewById(R.id.loginprogressBar).isShown());
        // With the real address back, scrolling again must fetch the same second page, whose only
        // card is "12".
        System.setProperty("melkyabikaraj.server", srv.url());
        waitFor(() -> scrolled(files) && codes(files).size() == 11);
        assertEquals("12", codes(files).get(10));
    }

    /** The home screen's customers button, and the list it opens once loaded. */
    private moshtarihaActivity customers(zonkanshahrhaActivity home) {
        home.findViewById(R.id.menu_moshtariha).performClick();
        moshtarihaActivity list = follow(home, moshtarihaActivity.class);
        // Waits for at least one row so callers can look rows up at once.
        waitFor(() -> ((ViewGroup) list.findViewById(R.id.listmoshtari)).getChildCount() > 0);
        return list;
    }

    private addmoshtariActivity addForm(moshtarihaActivity list) {
        // Opens an empty form, unlike the edit buttons, which open it filled.
        click(list, "افزودن مشتری");
        return follow(list, addmoshtariActivity.class);
    }

    /** From the customer list: the customer's files, a file's detail, its calls sheet, and the customers matching that file. */
    private listmoshtarihaActivity related(moshtarihaActivity list, String customer, String file) {
        click(list, customer);
        moshtarifilesActivity files = follow(list, moshtarifilesActivity.class);
        // Waits for cards before tapping, since card asserts that the code is present.
        waitFor(() -> codes(files).size() > 0);
        card(files, file).performClick();
        filedetailActivity detail = follow(files, filedetailActivity.class);
        click(detail, "اطلاعات تماس و عملیات");
        // The calls sheet is the latest dialog after clicking, so the related-customers button is
        // pressed inside it.
        press(ShadowDialog.getLatestDialog(), "مشتریان مرتبط");
        listmoshtarihaActivity related = follow(detail, listmoshtarihaActivity.class);
        // Reads the related screen's rows through codes, so that screen is expected to use the
        // same list and code ids as a file list.
        waitFor(() -> codes(related).size() > 0);
        return related;
    }

    /** Back on a covered screen: Android stops it and starts it again. */
    private void back(Activity a) {
        // Calls only stop and start, with no pause or resume, so the work the screen does in
        // onStart is what reloads it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
        idle();
    }

    /** The row (the parent of the name) that shows text. */
    private static View row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Goes one level up from the name view only, so a row's buttons must sit beside its name.
        return (View) v.getParent();
    }

    /** Taps the row of a picker list that shows text. */
    private void pick(Activity a, int list, String text) {
        ListView lv = a.findViewById(list);
        // Waits for the row, because the picker list fills after the typed search.
        waitFor(() -> find(lv, text) != null);
        View v = find(lv, text);
        // performItemClick passes the row's position, so the list's item listener runs as it would
        // on a tap.
        lv.performItemClick(v, lv.getPositionForView(v), 0);
        idle();
    }
}
