/*
 * Checks what the bookshelf gets from the local book server. This covers the category list with
 * its book counts and images, and reloading categories after a failed download on resume or on the
 * library-update broadcast. It also covers the first-start library download through ActDataUpdate,
 * and row covers taken from the shelf table or downloaded and saved. Several tests rename or
 * rewrite files in the copied server data to make a request fail or return other content,
 * restoring them afterwards. Library books go straight into the book, tag and book_tag tables.
 */
package com.lorsalix.myreader.Act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import com.lorsalix.myreader.ApiConfig;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestSupport;
import com.lorsalix.myreader.UIExt.BookCoverImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** What the shelf asks of the book server: categories, the library download and covers. */
@RunWith(RobolectricTestRunner.class)
public class ShelfServerTest extends TestSupport
{
    /**
     * Reads from the copied server data's images folder, so expected bytes match what the server
     * sends; IOException is rethrown unchecked so lambdas and assertions can call it.
     */
    private static byte[] image(String name)
    {
        try
        {
            return Files.readAllBytes(new File(data, "images/" + name).toPath());
        }
        catch(java.io.IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static boolean shows(View row, byte[] png)
    {
        // Decodes the expected PNG and compares pixels with the row's cover bitmap, because the
        // view holds a decoded bitmap, not the bytes.
        return ((BookCoverImageView) row.findViewById(R.id.imgBookCover)).getImageBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    /**
     * Inserts a library book, a new tag row and the link between them; book_tag takes MAX(tagid),
     * which is the tag just inserted when tag ids increase.
     */
    private static void addLibraryBook(long id, String name, String tag)
    {
        ContentValues book = new ContentValues();
        book.put("bookid", id);
        book.put("BookName", name);
        book.put("BookState", 0);
        AppMain.getInstance().getDatabase().db.insert("book", null, book);
        AppMain.getInstance().getDatabase().db.execSQL("INSERT INTO tag (tag) VALUES (?)", new Object[]{tag});
        AppMain.getInstance().getDatabase().db.execSQL("INSERT INTO book_tag (bookid, tagid) SELECT ?, MAX(tagid) FROM tag", new Object[]{id});
    }

    @Test
    public void categoriesListWithCountsAndImagesAndOpenTheLibrary() throws Exception
    {
        addLibraryBook(1, "One", "Fantasy");
        // The second book's tag only starts with the category name, yet the count asserted below
        // is 2, so it counts toward the Fantasy category too.
        addLibraryBook(2, "Two", "Fantasy Epic");
        ActBookShelf shelf = start(ActBookShelf.class);
        shelf.findViewById(R.id.btnCategory).performClick();
        ListView list = shelf.findViewById(R.id.lvBookLibItemList);
        // Waits for all three rows and for the first row's image to be decoded at 48 pixels wide,
        // so the image assertions do not race the download.
        waitFor(() -> rows(list).size() == 3 && ((BitmapDrawable) rows(list).get(0).findViewById(R.id.imgItemCover).getBackground()).getBitmap().getWidth() == 48);

        View fantasy = rows(list).get(0);
        assertEquals("Fantasy", text(fantasy, R.id.labelItemTag));
        // The category's detail keywords are joined with "| ".
        assertEquals("Magic| Dragons| Quests", text(fantasy, R.id.labelDetail));
        assertEquals(string(R.string.label_book_count, 2), text(fantasy, R.id.labelBookCount));
        // Only the first row's count is asserted as computed; the second row still shows the
        // loading label at this point.
        assertEquals(string(R.string.label_book_count_loading), text(rows(list).get(1), R.id.labelBookCount));
        fantasy.performClick();
        Intent lib = nextStarted();
        assertEquals(ActBookLib.class.getName(), lib.getComponent().getClassName());
        assertEquals("Fantasy", lib.getStringExtra("TagName"));
    }

    @Test
    public void categoryWithNoDetailKeepsTheNextCategory() throws Exception
    {
        java.nio.file.Path categories = new File(data, "categories.tsv").toPath();
        byte[] given = Files.readAllBytes(categories);
        // The first category has an empty detail field, which must not make the parser take the
        // next line as its detail. The original bytes are restored in finally so later tests see
        // the stock file.
        Files.write(categories, "Fantasy\tcat_fantasy.png\t\nRomance\tcat_romance.png\tLove\n".getBytes("utf-8"));
        try
        {
            ListView list = start(ActBookShelf.class).findViewById(R.id.lvBookLibItemList);
            waitFor(() -> list.getAdapter().getCount() > 0);
            assertEquals("", text(rows(list).get(0), R.id.labelDetail));
            assertEquals("Romance", text(rows(list).get(1), R.id.labelItemTag));
        }
        finally
        {
            Files.write(categories, given);
        }
    }

    @Test
    public void failedCategoryDownloadKeepsTheListAndResumeTriesAgain() throws Exception
    {
        File categories = new File(data, "categories.tsv");
        File aside = new File(data, "categories.aside");
        // With the file moved aside, the server's categories request fails.
        assertTrue(categories.renameTo(aside));
        ActivityController<ActBookShelf> controller = Robolectric.buildActivity(ActBookShelf.class).setup();
        ActBookShelf shelf = controller.get();
        // categoryLoadThread returns to null when the load ends, whether it failed or not.
        waitFor(() -> field(shelf, "categoryLoadThread") == null);
        ListView list = shelf.findViewById(R.id.lvBookLibItemList);
        assertEquals(0, list.getAdapter().getCount());

        assertTrue(aside.renameTo(categories));
        // The pause and resume alone start a new load, which now succeeds because the file is
        // back.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void libraryBroadcastLoadsCategories() throws Exception
    {
        File categories = new File(data, "categories.tsv");
        File aside = new File(data, "categories.aside");
        assertTrue(categories.renameTo(aside));
        ActBookShelf shelf = start(ActBookShelf.class);
        waitFor(() -> field(shelf, "categoryLoadThread") == null);
        assertTrue(aside.renameTo(categories));

        // This broadcast action alone makes the shelf load the categories again.
        shelf.sendBroadcast(new Intent("clientBookLibUpdateComplete"));
        waitFor(() -> ((ListView) shelf.findViewById(R.id.lvBookLibItemList)).getAdapter().getCount() == 3);
    }

    @Test
    public void firstStartDownloadsTheLibraryAndStartsAgain()
    {
        AppMain.getInstance().getDatabase().db.execSQL("DELETE FROM book");
        // An empty book table together with the flag set to false makes the app limited, so the
        // shelf starts ActDataUpdate for a result.
        com.lorsalix.myreader.util.AdCacheStore.getInstance().putBoolean("Data.LibraryReady", false);
        ActivityController<ActBookShelf> controller = Robolectric.buildActivity(ActBookShelf.class).setup();
        assertTrue(AppMain.getInstance().isLimited());
        Intent update = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ActDataUpdate.class.getName(), update.getComponent().getClassName());

        ActDataUpdate download = Robolectric.buildActivity(ActDataUpdate.class, update).setup().get();
        waitFor(download::isFinishing);
        // The same result code is handed back to the shelf further down.
        assertEquals(102, shadowOf(download).getResultCode());
        assertFalse(AppMain.getInstance().isLimited());
        // The server's library holds four books with a BookState, and book 1 carries two tags.
        assertEquals(4, AppMain.getInstance().getDatabase().db.rawQuery("SELECT * FROM book WHERE BookState IS NOT NULL", null).getCount());
        assertEquals(2, AppMain.getInstance().getDatabase().db.rawQuery("SELECT * FROM book_tag WHERE bookid = 1", null).getCount());

        ActBookShelf before = controller.get();
        // Handing the result back makes the shelf recreate itself, so the controller now returns a
        // different activity.
        shadowOf(before).receiveResult(update, 102, null);
        idle();
        assertNotSame(before, controller.get());
        assertEquals(string(R.string.label_tips_about_search_engine), text(controller.get().findViewById(R.id.layoutInfo), R.id.tvDeclare));
    }

    @Test
    public void failedLibraryDownloadStaysLimitedAndSaysSo() throws Exception
    {
        com.lorsalix.myreader.util.AdCacheStore.getInstance().putBoolean("Data.LibraryReady", false);
        String base = ApiConfig.apiBase;
        // The appended path segment points requests where the server serves nothing, so the
        // download fails; apiBase is static and is restored in finally.
        ApiConfig.apiBase = base + "nothing/";
        try
        {
            ActDataUpdate download = start(ActDataUpdate.class);
            waitFor(download::isFinishing);
            assertNotEquals(102, shadowOf(download).getResultCode());
        }
        finally
        {
            ApiConfig.apiBase = base;
        }
        assertTrue(AppMain.getInstance().isLimited());
        assertTrue(ShadowToast.showedToast(string(R.string.toast_library_download_failed)));
    }

    @Test
    public void rowCoversComeFromTheShelfThenTheServerAndAreSaved() throws Exception
    {
        // The first book gets a cover stored in the shelf table; the second has none and must
        // fetch one.
        addBook("Letters by the Sea", "Clara Wren", 3, 0, "", null);
        addBook("The Dragon Keeper", "Mira Stone", 4, 0, "", null);
        ContentValues cover = new ContentValues();
        cover.put("cover", image("cover4.png"));
        AppMain.getInstance().getDatabase().db.update("shelf", cover, "name = ?", new String[]{"Letters by the Sea"});

        ActBookShelf shelf = start(ActBookShelf.class);
        ListView list = shelf.findViewById(R.id.lvBookList);
        // A stored cover shows at once, with no wait.
        assertTrue(shows(rows(list).get(0), image("cover4.png")));
        waitFor(() -> shows(rows(list).get(1), image("cover1.png")));
        // The fetched cover is also written back to the book's coverBytes.
        assertArrayEquals(image("cover1.png"), AppMain.getInstance().findBook("The Dragon Keeper", "Mira Stone", false).coverBytes);
    }

    @Test
    public void libraryRowsDownloadTheirCoverAndRemoveCoverLoadsItAgain() throws Exception
    {
        addBook("Night Train", "Oskar Vale", 3, 0, "", null);
        ContentValues cover = new ContentValues();
        cover.put("cover", image("cover2.png"));
        AppMain.getInstance().getDatabase().db.update("shelf", cover, null, null);
        ActivityController<ActBookShelf> controller = Robolectric.buildActivity(ActBookShelf.class).setup();
        ListView list = controller.get().findViewById(R.id.lvBookList);
        assertTrue(shows(rows(list).get(0), image("cover2.png")));

        AppMain.getInstance().getDatabase().db.execSQL("UPDATE shelf SET cover = NULL");
        Intent removed = new Intent().putExtra("RemoveCover", true).putExtra("BookName", "Night Train").putExtra("BookAuthor", "Oskar Vale");
        // Result 107 with RemoveCover, after the stored cover was cleared, makes the shelf load
        // that row's cover again, now from the server.
        controller.get().onActivityResult(15, 107, removed);
        waitFor(() -> shows(rows(list).get(0), image("cover4.png")));

        addBook("From Library", "Lia", 1, 0, "", null);
        // Added books are listed by index suffix, #0 here, with length giving their number and url
        // the cover to download.
        Intent added = new Intent().putExtra("length", 1).putExtra("name#0", "From Library").putExtra("author#0", "Lia")
                .putExtra("url#0", "http://" + ApiConfig.apiBase + "res/cat_history.png");
        controller.get().onActivityResult(15, 105, added);
        controller.pause().resume();
        // The added book's cover is first checked as saved and only then as shown in its row.
        waitFor(() -> AppMain.getInstance().findBook("From Library", "Lia", false).coverBytes != null);
        assertArrayEquals(image("cat_history.png"), AppMain.getInstance().findBook("From Library", "Lia", false).coverBytes);
        waitFor(() -> shows(rows(list).get(1), image("cat_history.png")));
    }
}
