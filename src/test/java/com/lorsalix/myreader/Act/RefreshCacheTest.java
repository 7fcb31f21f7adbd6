/*
 * Tests shelf refresh, forced update, off-shelf books, library state labels and chapter caching,
 * driving ActBookShelf under Robolectric. Results that arrive in the background are polled with
 * waitFor. Most tests use whatever server ApiConfig.apiBase already names, and the chapter titles
 * they expect come from its replies. answer replaces apiBase with a local HttpServer; the tests
 * that call it restore the old base and stop the server in finally. toasts counts exact toast
 * texts, so a test can require that a message appeared exactly once.
 */
package com.lorsalix.myreader.Act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorsalix.myreader.ApiConfig;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestSupport;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;
import com.lorsalix.myreader.util.AdCacheStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Refresh, force update, off-shelf books, book states and caching, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RefreshCacheTest extends TestSupport
{
    /** A server on this machine that answers every request with reply, holding chapter requests until hold opens. */
    private static HttpServer answer(final String reply, final CountDownLatch hold) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // apiBase is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            try
            {
                // Only /novelchapter requests wait on hold. Every other path is answered at once,
                // so a test can see caching start and then stop it before any chapter reply is
                // sent.
                if(exchange.getRequestURI().getPath().equals("/novelchapter"))
                    hold.await();
            }
            catch(InterruptedException e)
            {
                // The handler's interface cannot throw InterruptedException, so the interruption
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
            // The declared length is reply.length(), which equals the byte count from getBytes()
            // only for single-byte text, as in the replies used here.
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // apiBase is set as host:port with a trailing slash and no scheme.
        ApiConfig.apiBase = "127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    private static void due(String name)
    {
        // Setting lastRefreshTime to 0 makes the book's last refresh as old as it can be, so the
        // launch refresh picks it.
        AppMain.getInstance().getDatabase().db.execSQL("UPDATE shelf SET lastRefreshTime = 0 WHERE name = ?", new Object[]{name});
    }

    private static View row(ActBookShelf shelf, int index)
    {
        return rows((ListView) shelf.findViewById(R.id.lvBookList)).get(index);
    }

    private static Dialog menu(ActBookShelf shelf, int index)
    {
        row(shelf, index).performLongClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static int toasts(int id, Object... args)
    {
        // Toast text is read from the shadow's private text field and compared with the formatted
        // string. Counting matches, rather than checking for any match, lets tests require exactly
        // one or two.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(toast -> string(id, args).equals(field(shadowOf(toast), "text"))).count();
    }

    private static void pull(PullToRefreshListView list)
    {
        // Down at y 10 and up at y 400 with the same timestamp and no move events. This 390-pixel
        // jump is expected to trigger the pull-to-refresh.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    @Test
    public void launchRefreshesDueBooksOneAfterAnother()
    {
        // Only the first two books are marked due, so the third keeps its chapter count of 1.
        addBook("The Dragon Keeper", "Mira Stone", 2, 0, "Chapter 2 Hatching", null);
        addBook("Night Train", "Oskar Vale", 3, 0, "Chapter 3 The Conductor", null);
        addBook("Letters by the Sea", "Clara Wren", 1, 0, "Chapter 1 A Lost Letter", null);
        due("The Dragon Keeper");
        due("Night Train");
        ActBookShelf shelf = start(ActBookShelf.class);
        waitFor(() -> !((PullToRefreshListView) shelf.findViewById(R.id.lvBookList)).isRefreshing());
        assertTrue(ShadowToast.showedToast(string(R.string.toast_refresh_complete)));
        // The first book was added with 2 chapters and is expected back with chapter 4 as newest
        // and an unread count of 2. The second due book is expected to stay without a chapter
        // badge and with the long-ago label.
        assertEquals("Chapter 4 The First Flight", text(row(shelf, 0), R.id.labelNewChapter));
        assertEquals(View.VISIBLE, row(shelf, 0).findViewById(R.id.labelUpdateChapterCount).getVisibility());
        assertNotEquals(string(R.string.label_update_chapter_longlongago), text(row(shelf, 0), R.id.labelUpdateTime));
        assertEquals(2, AppMain.getInstance().findBook("The Dragon Keeper", "Mira Stone", false).unreadCount);
        assertEquals(View.GONE, row(shelf, 1).findViewById(R.id.labelUpdateChapterCount).getVisibility());
        assertEquals(string(R.string.label_update_chapter_longlongago), text(row(shelf, 1), R.id.labelUpdateTime));
        assertEquals(1, AppMain.getInstance().findBook("Letters by the Sea", "Clara Wren", false).chapterCount);
    }

    @Test
    public void pullClosesAfterASecondWhenNothingIsDueAndAtOnceWhenBusy() throws Exception
    {
        addBook("Night Train", "Oskar Vale", 3, 0, "", null);
        ActBookShelf            shelf   = start(ActBookShelf.class);
        PullToRefreshListView   list    = shelf.findViewById(R.id.lvBookList);
        waitFor(() -> !list.isRefreshing());
        int closed = toasts(R.string.toast_refresh_complete);
        // Nothing is due, yet the first pull still shows the refreshing state. The second pull
        // arrives while that refresh is running.
        pull(list);
        assertTrue(list.isRefreshing());
        pull(list);
        waitFor(() -> !list.isRefreshing());
        // The sleep of 1.2 s followed by idle lets the delayed close post its toast. Exactly one
        // more complete toast must have been added since the count taken before pulling.
        Thread.sleep(1200);
        idle();
        assertEquals(closed + 1, toasts(R.string.toast_refresh_complete));

        // The private busy field is set directly. A pull made while it is true must not start
        // refreshing at all.
        setField(AppMain.getInstance(), "busy", true);
        pull(list);
        assertFalse(list.isRefreshing());
    }

    @Test
    public void forceUpdateAsksTheServerWithOrWithoutAuthor()
    {
        // The second book has an empty author, which checks that the request is made both with and
        // without an author.
        addBook("The River Kingdom", "Mira Stone", 3, 0, "Chapter 3 Walls of Clay", null);
        addBook("Night Train", "", 3, 0, "", null);
        ActBookShelf shelf = start(ActBookShelf.class);

        tap(menu(shelf, 0), string(R.string.menu_book_force_update));
        // The start toast must appear once, and the newest chapter must reach "Chapter 5 The
        // Second Flood". The book is then expected to record 5 chapters.
        assertEquals(1, toasts(R.string.menu_book_force_update_start, "The River Kingdom"));
        waitFor(() -> "Chapter 5 The Second Flood".equals(text(row(shelf, 0), R.id.labelNewChapter)));
        assertEquals(1, toasts(R.string.menu_book_force_update_success, "The River Kingdom", 5));
        assertEquals(5, AppMain.getInstance().findBook("The River Kingdom", "Mira Stone", false).chapterCount);

        tap(menu(shelf, 1), string(R.string.menu_book_force_update));
        waitFor(() -> toasts(R.string.menu_book_force_update_success, "Night Train", 3) == 1);
    }

    @Test
    public void forceUpdateFailsWithoutTheBookOrNetworkAndStampsAnUnreadableReply() throws Exception
    {
        // The server knows no such book, so the first forced update is expected to end in the
        // failed toast.
        addBook("Nowhere", "Nobody", 1, 0, "", null);
        ActBookShelf shelf = start(ActBookShelf.class);
        tap(menu(shelf, 0), string(R.string.menu_book_force_update));
        waitFor(() -> toasts(R.string.menu_book_force_update_failed, "Nowhere") == 1);

        String      base    = ApiConfig.apiBase;
        // The local server answers "odd" to every path. The test expects a success toast with 0
        // chapters and an updateTime set on the book.
        HttpServer  garbage = answer("odd", null);
        try
        {
            tap(menu(shelf, 0), string(R.string.menu_book_force_update));
            waitFor(() -> toasts(R.string.menu_book_force_update_success, "Nowhere", 0) == 1);
            assertNotNull(AppMain.getInstance().findBook("Nowhere", "Nobody", false).updateTime);
        }
        finally
        {
            ApiConfig.apiBase = base;
            garbage.stop(0);
        }

        // After the active network is removed, the tap is expected to end in the
        // network-unavailable toast. The start toast count stays at 2, from the two earlier taps.
        shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(menu(shelf, 0), string(R.string.menu_book_force_update));
        assertEquals(string(R.string.toast_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(2, toasts(R.string.menu_book_force_update_start, "Nowhere"));
    }

    @Test
    public void bookGoneFromTheServerIsOffShelfAndNotReopened()
    {
        addBook("Nowhere", "Nobody", 1, 0, "", null);
        due("Nowhere");
        AdCacheStore.getInstance().putString("UI.ReadBookName", "Nowhere");
        AdCacheStore.getInstance().putString("UI.ReadBookAuthor", "Nobody");
        // The stored last-read name and author, with UI.ReaderSex set to 1, make the launch reopen
        // that book in ActBookRead.
        AdCacheStore.getInstance().putLong("UI.ReaderSex", 1);
        ActBookShelf shelf = start(ActBookShelf.class);
        assertEquals(ActBookRead.class.getName(), nextStarted().getComponent().getClassName());
        // The due book's refresh is expected to mark it off shelf. The next shelf start must then
        // not reopen it.
        waitFor(() -> text(row(shelf, 0), R.id.vBookState).equals(string(R.string.label_book_state_off_shelf)));
        start(ActBookShelf.class);
        assertNull(nextStarted());
    }

    @Test
    public void libraryStatesLabelTheRows()
    {
        String[] names = {"Over", "Writing", "Slow", "Plain"};
        for(int i = 0; i < names.length; i++)
        {
            addBook(names[i], "A", 1, 0, "", null);
            ContentValues book = new ContentValues();
            book.put("BookName", names[i]);
            // (i + 1) % 4 gives Over 1, Writing 2, Slow 3 and Plain 0. The test expects the over,
            // writing and update-slow labels for the first three, and a hidden label for state 0.
            book.put("BookState", (i + 1) % 4);
            AppMain.getInstance().getDatabase().db.insert("book", null, book);
        }
        ActBookShelf shelf = start(ActBookShelf.class);
        assertEquals(string(R.string.label_book_state_over), text(row(shelf, 0), R.id.vBookState));
        assertEquals(string(R.string.label_book_state_writing), text(row(shelf, 1), R.id.vBookState));
        assertEquals(string(R.string.label_book_state_update_slow), text(row(shelf, 2), R.id.vBookState));
        assertEquals(View.GONE, row(shelf, 3).findViewById(R.id.vBookState).getVisibility());
    }

    @Test
    public void bookMenuCachesWithProgressAndStops() throws Exception
    {
        addBook("Slow", "S", 3, 0, "", null);
        String          base    = ApiConfig.apiBase;
        CountDownLatch  hold    = new CountDownLatch(1);
        // The same reply is sent for every path. Its chapter requests are held, so progress stops
        // at 0/3.
        HttpServer      server  = answer("Slow\nS\n3\nOne\nTwo\nThree\n", hold);
        try
        {
            ActBookShelf shelf = start(ActBookShelf.class);
            tap(menu(shelf, 0), string(R.string.menu_book_cache));
            assertEquals(string(R.string.toast_book_add_to_queue), ShadowToast.getTextOfLatestToast());
            waitFor(() -> "0/3".equals(text(row(shelf, 0), R.id.imgCachePgr)));

            Dialog menu = menu(shelf, 0);
            // While the book is caching, its menu must not offer cache again, only the stop entry.
            assertNull(withText(menu.getWindow().getDecorView(), string(R.string.menu_book_cache)));
            tap(menu, string(R.string.menu_book_cache_stop));
            // The held chapter replies are released only after stop is tapped.
            hold.countDown();
            // Once caching has stopped and the progress view is hidden, the book's cache folder is
            // expected to hold one entry. No completion broadcast may have been sent.
            waitFor(() -> !AppMain.getInstance().isCaching("Slow", "S") && row(shelf, 0).findViewById(R.id.imgCachePgr).getVisibility() == View.GONE);
            assertEquals(1, AppMain.getInstance().getBookCacheDir("Slow", "S").list().length);
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        }
        finally
        {
            ApiConfig.apiBase = base;
            server.stop(0);
        }
    }

    @Test
    public void batchCacheCompletesAndDeletingTheBookDeletesIt()
    {
        addBook("The Dragon Keeper", "Mira Stone", 4, 0, "", null);
        addBook("Night Train", "Oskar Vale", 3, 0, "", null);
        ActBookShelf    shelf   = start(ActBookShelf.class);
        File            dir     = AppMain.getInstance().getBookCacheDir("The Dragon Keeper", "Mira Stone");
        tap(menu(shelf, 0), string(R.string.menu_book_batch));
        // Starting a batch cache closes the toolbar at once. The book added with 4 chapters is
        // expected to have 4 cache entries once the cacheBookComplete broadcast is seen.
        shelf.findViewById(R.id.vToolCache).performClick();
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals("cacheBookComplete", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(4, dir.list().length);

        tap(menu(shelf, 0), string(R.string.menu_book_delete));
        // With the delete-cache option ticked, deleting the book is expected to remove its whole
        // cache folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDeleteCache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertFalse(dir.exists());

        // With no active network, a select-all batch cache still closes the toolbar, but the
        // remaining book must not start caching.
        shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(menu(shelf, 0), string(R.string.menu_book_batch));
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        shelf.findViewById(R.id.vToolCache).performClick();
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        assertFalse(AppMain.getInstance().isCaching("Night Train", "Oskar Vale"));
    }
}
