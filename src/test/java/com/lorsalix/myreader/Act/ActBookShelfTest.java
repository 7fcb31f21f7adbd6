/*
 * Tests the book shelf screen under Robolectric: the launch path, row contents and order, tabs,
 * batch and single-book menus, the main menu, back-key handling and the engine-error tip bar. Each
 * test seeds books and read records through TestSupport helpers, starts ActBookShelf, and checks
 * views, dialogs, toasts and the intents it starts. Long-press menus are opened with longPress and
 * their entries are chosen by visible text through tap. Work that is not finished when a click
 * returns is polled with waitFor. The @After method resets the static engine error so its value
 * does not carry into other tests.
 */
package com.lorsalix.myreader.Act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtil;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestSupport;
import com.lorsalix.myreader.UIExt.BookCoverImageView;
import com.lorsalix.myreader.util.AdCacheStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActBookShelfTest extends TestSupport
{
    /**
     * tipsBarShowsDefaultTipOrEngineError leaves AppMain.engineError at a non-zero code. Resetting
     * it to 0 keeps later tests from starting the shelf in the error state.
     */
    @After
    public void engine()
    {
        AppMain.engineError = 0;
    }

    private static List<View> bookRows(ActBookShelf shelf)
    {
        return rows((ListView) shelf.findViewById(R.id.lvBookList));
    }

    /**
     * idle runs pending main-looper work, so the menu dialog opened by the long click is already
     * showing when the latest dialog is fetched.
     */
    private static Dialog longPress(View row)
    {
        row.performLongClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Formats the moment that lies millis before now, to the second, with the US locale. A
     * negative value gives a time in the future, as used for the just-now case.
     */
    private static String ago(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void launcherOpensShelfWithBooksByLastRead()
    {
        // The last addRecord argument decides the order: Beta with 2000 is expected above Alpha
        // with 1000, and Gamma, which has no record, comes last.
        addBook("Alpha", "Ann", 10, 0, "Chapter 10", null);
        addBook("Beta", "Bob", 5, 2, "Chapter 5", ago(2 * 24 * 3600 * 1000L));
        addBook("Gamma", "Gil", 3, 0, "Chapter 3", null);
        addRecord("Alpha", "Ann", 1, null, 1000);
        addRecord("Beta", "Bob", 3, "Chapter 4", 2000);

        // Launching through ActWelcome and building the shelf from the intent it starts covers the
        // real entry path, not just a direct start of ActBookShelf.
        start(ActWelcome.class);
        Intent intent = nextStarted();
        assertEquals(ActBookShelf.class.getName(), intent.getComponent().getClassName());
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class, intent).setup().get();
        idle();

        List<View> rows = bookRows(shelf);
        assertEquals(3, rows.size());
        View beta = rows.get(0);
        assertEquals("Beta", text(beta, R.id.labelBookName));
        assertEquals("Bob", text(beta, R.id.labelBookAuthor));
        assertEquals("Chapter 5", text(beta, R.id.labelNewChapter));
        // Beta's update time of two days ago is expected to show the day label with 2. Its record
        // supplies the read chapter, "Chapter 4".
        assertEquals(string(R.string.label_update_chapter_day, 2), text(beta, R.id.labelUpdateTime));
        assertEquals("Chapter 4", text(beta, R.id.labelReadChapter));
        assertEquals(View.VISIBLE, beta.findViewById(R.id.labelUpdateChapterCount).getVisibility());
        View alpha = rows.get(1);
        assertEquals("Alpha", text(alpha, R.id.labelBookName));
        // Alpha's update time is null, so its row shows the long-ago label and the no-read label,
        // and hides the chapter-count badge.
        assertEquals(string(R.string.label_update_chapter_longlongago), text(alpha, R.id.labelUpdateTime));
        assertEquals(string(R.string.label_no_read_yet), text(alpha, R.id.labelReadChapter));
        assertEquals(View.GONE, alpha.findViewById(R.id.labelUpdateChapterCount).getVisibility());
        assertEquals("Gamma", text(rows.get(2), R.id.labelBookName));
        // Alpha has no cover of its own, so the row is expected to show the default novel cover.
        // sameAs compares the two bitmaps pixel for pixel.
        assertTrue(((BookCoverImageView) alpha.findViewById(R.id.imgBookCover)).getImageBitmap()
                .sameAs(BitmapFactory.decodeResource(shelf.getResources(), R.mipmap.ic_default_novel_cover)));
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());
    }

    @Test
    public void updateTimeShowsItsAge()
    {
        // None of these books has a read record, so rows are expected in the order they were
        // added. Expected labels by age: 5 s ahead gives just now, 30 s gives seconds, 5 min gives
        // 5 minutes, 3 h gives 3 hours, 10 days gives 1 week, 100 days gives 3 months and 400 days
        // gives 1 year. The unparseable "yesterday" falls to long ago.
        String[] times = {ago(-5000), ago(30000), ago(5 * 60000), ago(3 * 3600000), ago(10 * 86400000L), ago(100 * 86400000L), ago(400 * 86400000L), "yesterday"};
        for(int i = 0; i < times.length; i++)
            addBook("Book" + i, "A", 1, 0, "", times[i]);

        List<View> rows = bookRows(start(ActBookShelf.class));
        assertEquals(string(R.string.label_update_chapter_justnow), text(rows.get(0), R.id.labelUpdateTime));
        // The 30 in the expected text is swapped for \d+ because more seconds may pass between
        // seeding the book and drawing its row.
        assertTrue(text(rows.get(1), R.id.labelUpdateTime).matches(string(R.string.label_update_chapter_second, 30).replace("30", "\\d+")));
        assertEquals(string(R.string.label_update_chapter_minute, 5), text(rows.get(2), R.id.labelUpdateTime));
        assertEquals(string(R.string.label_update_chapter_hour, 3), text(rows.get(3), R.id.labelUpdateTime));
        assertEquals(string(R.string.label_update_chapter_week, 1), text(rows.get(4), R.id.labelUpdateTime));
        assertEquals(string(R.string.label_update_chapter_month, 3), text(rows.get(5), R.id.labelUpdateTime));
        assertEquals(string(R.string.label_update_chapter_year, 1), text(rows.get(6), R.id.labelUpdateTime));
        assertEquals(string(R.string.label_update_chapter_longlongago), text(rows.get(7), R.id.labelUpdateTime));
    }

    @Test
    public void emptyShelfHintOpensSearch()
    {
        // With no books added, the empty-shelf hint is visible, and clicking it is expected to
        // start the search screen.
        ActBookShelf shelf = start(ActBookShelf.class);
        View hint = shelf.findViewById(R.id.layoutEmptyShelf);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(ActBookSearch.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void openedBookIsRecordedAndReopenedAtNextStart()
    {
        addBook("Alpha", "Ann", 10, 0, "Chapter 10", null);
        addRecord("Alpha", "Ann", 4, "Chapter 5", 1000);
        // UI.ReaderSex is set before the shelf starts. With that setting, the second shelf start
        // below is expected to reopen the book just read.
        AdCacheStore.getInstance().putLong("UI.ReaderSex", 0);

        bookRows(start(ActBookShelf.class)).get(0).performClick();
        Intent read = nextStarted();
        assertEquals(ActBookRead.class.getName(), read.getComponent().getClassName());
        assertEquals("Alpha", read.getStringExtra("BookName"));
        assertEquals("Ann", read.getStringExtra("BookAuthor"));
        // The read intent carries the record's chapter index, 4, and the book's chapter count, 10.
        // Both are read with -1 as default, so a missing extra fails the check.
        assertEquals(4, read.getIntExtra("ChapterIndex", -1));
        assertEquals(10, read.getIntExtra("ChapterCount", -1));

        // Building ActBookRead with this intent makes Alpha the book last read. The next shelf
        // start then shows its read chapter and starts ActBookRead again at index 4.
        Robolectric.buildActivity(ActBookRead.class, read).setup();
        assertEquals("Chapter 5", text(bookRows(start(ActBookShelf.class)).get(0), R.id.labelReadChapter));
        Intent again = nextStarted();
        assertEquals(ActBookRead.class.getName(), again.getComponent().getClassName());
        assertEquals("Alpha", again.getStringExtra("BookName"));
        assertEquals(4, again.getIntExtra("ChapterIndex", -1));

        addBook("Beta", "Bob", 1, 0, "", null);
        // A book opened from an intent that has no ChapterCount extra and no earlier record is
        // still expected to gain a readProgress.
        Robolectric.buildActivity(ActBookRead.class, new Intent().putExtra("BookName", "Beta").putExtra("BookAuthor", "Bob").putExtra("ChapterIndex", 0)).setup();
        assertNotNull(AppMain.getInstance().findBook("Beta", "Bob", false).readProgress);
    }

    @Test
    public void tabsSwitchListsAndColours()
    {
        ActBookShelf    shelf       = start(ActBookShelf.class);
        Button          mine        = shelf.findViewById(R.id.btnMine);
        Button          category    = shelf.findViewById(R.id.btnCategory);
        // The selected colour is the fully opaque green; the faded one uses the same RGB at alpha
        // 0x66.
        int             selected    = 0xFF2E7D32;
        int             faded       = 0x662E7D32;
        assertEquals(selected, mine.getCurrentTextColor());
        assertEquals(faded, category.getCurrentTextColor());

        // The category tab hides the shelf list and shows the library list, and the two tabs swap
        // colours. Tapping mine reverses both changes.
        category.performClick();
        assertEquals(View.GONE, shelf.findViewById(R.id.lvBookList).getVisibility());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.lvBookLibItemList).getVisibility());
        assertEquals(faded, mine.getCurrentTextColor());
        assertEquals(selected, category.getCurrentTextColor());

        mine.performClick();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.lvBookList).getVisibility());
        assertEquals(View.GONE, shelf.findViewById(R.id.lvBookLibItemList).getVisibility());
        assertEquals(selected, mine.getCurrentTextColor());
    }

    @Test
    public void batchSelectsAndDeletesWithRecords()
    {
        addBook("Alpha", "Ann", 1, 0, "", null);
        addBook("Beta", "Bob", 1, 0, "", null);
        addBook("Gamma", "Gil", 1, 0, "", null);
        addRecord("Beta", "Bob", 0, "Chapter 1", 1000);
        ActBookShelf    shelf   = start(ActBookShelf.class);
        View            toolbar = shelf.findViewById(R.id.layoutBottmToolbar);

        // Choosing batch from the second row's menu enters edit mode. The bottom toolbar appears,
        // and the selector shows on every row, including row 0, which was not pressed.
        tap(longPress(bookRows(shelf).get(1)), string(R.string.menu_book_batch));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, bookRows(shelf).get(0).findViewById(R.id.vSelector).getVisibility());
        // Only the long-pressed book starts selected, so the delete prompt counts 1. Cancel closes
        // the prompt without deleting anything.
        shelf.findViewById(R.id.vToolDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.label_tips_booklistdelete, 1), text(dialog.getWindow().getDecorView(), R.id.tvTipsText));
        dialog.findViewById(R.id.btnCancel).performClick();

        // Select-all toggles. The first tap selects every row and relabels the button select-none;
        // the second clears the selection and restores the label. Delete with nothing selected
        // only shows the select-first toast.
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        assertEquals(string(R.string.label_batch_select_none), text(shelf.getWindow().getDecorView(), R.id.tvToolSelectAll));
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        assertEquals(string(R.string.label_batch_select_all), text(shelf.getWindow().getDecorView(), R.id.tvToolSelectAll));
        shelf.findViewById(R.id.vToolDelete).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(string(R.string.toast_select_book_first)));

        shelf.findViewById(R.id.vToolExit).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());

        // In a fresh batch pass, all three books are selected, so the prompt counts 3. Ticking the
        // delete-cache option then deleting should empty the list, close the toolbar and show the
        // empty hint.
        tap(longPress(bookRows(shelf).get(0)), string(R.string.menu_book_batch));
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        shelf.findViewById(R.id.vToolDelete).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.label_tips_booklistdelete, 3), text(dialog.getWindow().getDecorView(), R.id.tvTipsText));
        dialog.findViewById(R.id.layoutDeleteCache).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, bookRows(shelf).size());
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());
        // The shelf entry and read records are not expected to be gone when the click returns, so
        // the test polls for both.
        waitFor(() -> AppMain.getInstance().findBook("Beta", "Bob", false) == null
                && AppMain.getInstance().getDatabase().db.rawQuery("SELECT * FROM record", null).getCount() == 0);
    }

    @Test
    public void bookMenuSharesBriefsAndDeletes()
    {
        addBook("Alpha", "Ann", 1, 0, "", null);
        addBook("Beta", "Bob", 1, 0, "", null);
        ActBookShelf    shelf   = start(ActBookShelf.class);
        ListView        list    = shelf.findViewById(R.id.lvBookList);
        // The long press is made from raw touch events so that the real touch path is tested:
        // ACTION_DOWN, then looper time for the long-press timeout plus 200 ms, then ACTION_UP. No
        // activity may start on the release, which shows the long press did not also count as a
        // click that opens the book.
        long            now     = SystemClock.uptimeMillis();
        bookRows(shelf);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertNull(nextStarted());
        // Share sends a chooser whose wrapped intent carries the book name as its text.
        tap(ShadowDialog.getLatestDialog(), string(R.string.menu_book_share));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Alpha", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(longPress(bookRows(shelf).get(0)), string(R.string.menu_book_brief));
        Intent brief = nextStarted();
        assertEquals(ActBookInfo.class.getName(), brief.getComponent().getClassName());
        assertEquals("Alpha", brief.getStringExtra("BookName"));
        assertEquals("Ann", brief.getStringExtra("BookAuthor"));

        tap(longPress(bookRows(shelf).get(0)), string(R.string.menu_book_delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", text(dialog.getWindow().getDecorView(), R.id.tvBookName));
        dialog.findViewById(R.id.btnDelete).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(string(R.string.toast_book_delete_successfully)));
        assertEquals(1, bookRows(shelf).size());

        tap(longPress(bookRows(shelf).get(0)), string(R.string.menu_book_delete));
        // The shelf table is emptied while the delete prompt is open, so the delete finds no
        // entry. The test expects the failed toast, yet the row still leaves the list.
        AppMain.getInstance().getDatabase().db.execSQL("DELETE FROM shelf");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(string(R.string.toast_book_delete_failed)));
        assertEquals(0, bookRows(shelf).size());
    }

    @Test
    public void mainMenuAndCaptionButtonsOpenTheirScreens()
    {
        ActBookShelf shelf = start(ActBookShelf.class);
        shelf.findViewById(R.id.btnMenu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Each of the four menu entries is looked up by its text in the dialog's view tree.
        for(int item : new int[]{R.string.label_no_login, R.string.menu_update, R.string.menu_setting, R.string.menu_about})
            assertNotNull(withText(menu.getWindow().getDecorView(), string(item)));
        tap(menu, string(R.string.menu_setting));
        assertFalse(menu.isShowing());
        assertEquals(ActSetting.class.getName(), nextStarted().getComponent().getClassName());

        // The menu key opens the same main menu as btnMenu.
        shelf.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        tap(ShadowDialog.getLatestDialog(), string(R.string.menu_about));
        assertEquals(ActAbout.class.getName(), nextStarted().getComponent().getClassName());

        shelf.findViewById(R.id.btnMenu).performClick();
        tap(ShadowDialog.getLatestDialog(), string(R.string.label_no_login));
        // The sign-in screen is started for a result, so it is read with
        // getNextStartedActivityForResult, not nextStarted. The FunctionState extra must carry the
        // SIGN_IN code.
        Intent account = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(ActAccount.class.getName(), account.getComponent().getClassName());
        assertEquals(ActAccount.AccountAction.SIGN_IN.code(), account.getIntExtra("FunctionState", -1));

        shelf.findViewById(R.id.btnSearch).performClick();
        assertEquals(ActBookSearch.class.getName(), nextStarted().getComponent().getClassName());
        shelf.findViewById(R.id.btnShare).performClick();
        // The caption share button sends the app name as its text, wrapped in a chooser intent
        // like the book share.
        assertEquals(string(R.string.app_name), ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shelf.findViewById(R.id.btnAppIcon).performClick();
        assertEquals(ActAbout.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backLeavesEditModeThenHintsThenExits()
    {
        addBook("Alpha", "Ann", 1, 0, "", null);
        ActBookShelf    shelf   = start(ActBookShelf.class);
        // Each back press goes straight to onKeyUp with an ACTION_UP event. Three presses give
        // three different results.
        KeyEvent        back    = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        tap(longPress(bookRows(shelf).get(0)), string(R.string.menu_book_batch));

        // The first back press only leaves edit mode. The exit toast must not appear yet.
        shelf.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        assertFalse(ShadowToast.showedToast(string(R.string.toast_click_again_exit)));

        shelf.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        idle();
        // The second press shows the press-again toast and leaves the activity running. The third
        // finishes it and kills the app's own process.
        assertTrue(ShadowToast.showedToast(string(R.string.toast_click_again_exit)));
        assertFalse(shelf.isFinishing());

        shelf.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shelf.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void tipsBarShowsDefaultTipOrEngineError()
    {
        ActBookShelf shelf = start(ActBookShelf.class);
        // With no engine error and UI.ShowBookShelfTips unset, the bar shows the search-engine tip
        // and hides its action button.
        assertEquals(string(R.string.label_tips_about_search_engine), text(shelf.findViewById(R.id.layoutInfo), R.id.tvDeclare));
        assertEquals(View.GONE, shelf.findViewById(R.id.tvAction).getVisibility());

        AdCacheStore.getInstance().putBoolean("UI.ShowBookShelfTips", true);
        String failed = string(R.string.toast_engine_start_failed) + string(R.string.symbol_comma);
        // Expected pairs: -11 maps to illegal, -3 to the missing-library text, -1 to network
        // denied and 22 to illegitimacy. Any other code, such as 7, shows unknown plus the code
        // itself. A new shelf is started for each code, and each message is prefixed by the failed
        // text and a comma.
        int[] codes = {-11, -3, -1, 22, 7};
        String[] messages = {string(R.string.toast_engine_start_failed_illegal), string(R.string.toast_engine_start_failed_miss_so),
                string(R.string.toast_engine_start_failed_net_denied), string(R.string.toast_engine_start_failed_illegitimacy),
                string(R.string.toast_engine_start_failed_unknown) + string(R.string.symbol_comma) + string(R.string.toast_engine_start_error_code) + 7};
        for(int i = 0; i < codes.length; i++)
        {
            AppMain.engineError = codes[i];
            shelf = start(ActBookShelf.class);
            assertEquals(failed + messages[i], text(shelf.findViewById(R.id.layoutInfo), R.id.tvDeclare));
            assertEquals(View.VISIBLE, shelf.findViewById(R.id.tvAction).getVisibility());
        }
        // The last round is also checked against literal text. This pins how the default-locale
        // strings, commas and code are joined: failed, comma, unknown, comma, then the code label
        // and 7.
        assertEquals("The search engine failed to start, unknown error, code 7", text(shelf.findViewById(R.id.layoutInfo), R.id.tvDeclare));
    }
}
