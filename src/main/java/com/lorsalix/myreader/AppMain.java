/*
 * Holds the app-wide singleton that owns one SQLite database, guarded by a single lock. The
 * database holds the downloaded library (book, tag, book_tag), the shelf, and one reading record
 * per book, keyed by name and author. At start it sets the device class, opens the database and
 * requests the server settings, which go into AdCacheStore and decide whether the notice shows.
 * Shelf refreshes and the library and settings downloads go through one lazily built
 * HttpDispatcher, whose callbacks write results under the lock and then call an UpdateCallback.
 * Chapter caching instead runs one background thread per book, which fetches over OkHttp directly
 * and removes itself from the task map when it ends.
 */
package com.lorsalix.myreader;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lorsalix.myreader.Act.ActivityBase;
import com.lorsalix.myreader.Driver.JNIHttpDriver;
import com.lorsalix.myreader.codec.Encoder;
import com.lorsalix.myreader.net.HttpConst;
import com.lorsalix.myreader.net.HttpDispatcher;
import com.lorsalix.myreader.util.AdCacheStore;
import com.lorsalix.myreader.util.DelayedDialogThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The application: the database (the downloaded book library, the shelf and the reading records),
 * the HTTP dispatcher, book refresh and caching, and the settings that the server sends at start.
 */
public class AppMain extends Application
{
    /** The native search engine's start error. No engine ships, so it stays 0. */
    public static int           engineError     = 0;

    /**
     * Set at the very start of onCreate and null before that, so getInstance is only usable once
     * the application has been created.
     */
    private static AppMain      instance;

    /**
     * Every read and write of db in this class takes lock first and releases it in a finally
     * block.
     */
    public static class DbHolder
    {
        public SQLiteDatabase   db;
        public Lock             lock            = new ReentrantLock();
    }

    /**
     * refreshBook passes onItem pairs of (chapter index as text, title) only when there are new
     * chapters, while updateLibrary never calls onItem. Both call onDone from the dispatcher's
     * onFinish.
     */
    public interface UpdateCallback
    {
        void onItem(ArrayList<Pair<String, String>> newChapters);
        void onDone();
    }

    /**
     * Joins shelf rows to their records with a LEFT JOIN, so a book never read still appears with
     * null record columns. The column order must match the indices read in queryBooks, and callers
     * append a WHERE clause that begins with a space.
     */
    private static final String BOOK_QUERY      = "SELECT s.name, s.author, s.chapterCount, s.unreadCount, s.latestChapter, s.updateTime, s.lastRefreshTime, s.cover,"
            + " r.chapterIndex, r.chapterTitle, r.lastReadTime FROM shelf s LEFT JOIN record r ON r.name = s.name AND r.author = s.author";

    private final DbHolder      dbHolder        = new DbHolder();
    private HttpDispatcher      dispatcher;
    private ActivityBase        topActivity;
    /**
     * Written by updateLibrary and its onFinish callback and read through isBusy, hence volatile.
     */
    private volatile boolean    busy;
    /**
     * Holds one running CacheTask per bookKey. It is concurrent because callers query it while
     * each task removes itself from its own thread.
     */
    private final Map<String, CacheTask> cacheTasks = new ConcurrentHashMap<>();

    public static AppMain getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // instance is set first so that getInstance works for everything below. A smallest width
        // of 600dp counts as a tablet, and 599dp as a phone.
        instance            = this;
        AppState.isTablet   = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        AppState.isPhone    = !AppState.isTablet;

        // At version 1 with an empty onUpgrade, the five tables are made only when the database
        // file is new.
        dbHolder.db = new SQLiteOpenHelper(this, "myreader.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE book (bookid INTEGER PRIMARY KEY, BookName TEXT, Author TEXT, BookState INTEGER)");
                db.execSQL("CREATE TABLE tag (tagid INTEGER PRIMARY KEY, tag TEXT)");
                db.execSQL("CREATE TABLE book_tag (bookid INTEGER, tagid INTEGER)");
                // The shelf key is (name, author), which is why saveBook, refreshBook and
                // removeBook all match on both. refreshBook writes offShelf, but BOOK_QUERY does
                // not select it.
                db.execSQL("CREATE TABLE shelf (name TEXT, author TEXT, chapterCount INTEGER DEFAULT 0, unreadCount INTEGER DEFAULT 0, latestChapter TEXT,"
                        + " updateTime TEXT, lastRefreshTime INTEGER DEFAULT 0, cover BLOB, offShelf INTEGER DEFAULT 0, PRIMARY KEY (name, author))");
                db.execSQL("CREATE TABLE record (name TEXT, author TEXT, chapterIndex INTEGER, chapterTitle TEXT, lastReadTime INTEGER, PRIMARY KEY (name, author))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        }.getWritableDatabase();

        // Runs after the database opens; the reply is handled later in a dispatcher callback.
        loadServerSettings();
    }

    public DbHolder getDatabase()
    {
        return dbHolder;
    }

    /**
     * Synchronized so that concurrent first calls build only one dispatcher, which caches under
     * the http folder of the cache dir.
     */
    public synchronized HttpDispatcher getDispatcher()
    {
        if(dispatcher == null)
            dispatcher = new HttpDispatcher(new File(getCacheDir(), "http"));
        return dispatcher;
    }

    public ActivityBase getTopActivity()
    {
        return topActivity;
    }

    public void setTopActivity(ActivityBase activity)
    {
        topActivity = activity;
    }

    /** True until ActDataUpdate has downloaded the book library. */
    public boolean isLimited()
    {
        return !AdCacheStore.getInstance().getBoolean("Data.LibraryReady", false);
    }

    /** True while the book library downloads. */
    public boolean isBusy()
    {
        return busy;
    }

    private List<AppState.Book> queryBooks(String where, String[] args, boolean decodeCover)
    {
        ArrayList<AppState.Book> books = new ArrayList<>();
        // The lock is taken before the cursor opens, and try-with-resources closes the cursor
        // before the finally block releases the lock.
        dbHolder.lock.lock();
        try(Cursor cur = dbHolder.db.rawQuery(BOOK_QUERY + where, args))
        {
            while(cur.moveToNext())
            {
                AppState.Book book     = new AppState.Book();
                book.name               = cur.getString(0);
                book.author             = cur.getString(1);
                book.chapterCount       = cur.getInt(2);
                book.unreadCount        = cur.getInt(3);
                book.latestChapter      = cur.getString(4);
                book.updateTime         = cur.getString(5);
                book.lastRefreshTime    = cur.getLong(6);
                book.coverBytes         = cur.getBlob(7);
                // The Bitmap is decoded only on request; a null cover blob leaves both cover
                // fields null.
                if(decodeCover && book.coverBytes != null)
                    book.cover          = BitmapFactory.decodeByteArray(book.coverBytes, 0, book.coverBytes.length);
                // A null chapterIndex means the LEFT JOIN found no record, so readProgress stays
                // null.
                if(!cur.isNull(8))
                {
                    book.readProgress               = new AppState.ReadProgress();
                    book.readProgress.chapterIndex  = cur.getInt(8);
                    book.readProgress.chapterTitle  = cur.getString(9);
                    book.readProgress.lastReadTime  = cur.getLong(10);
                }
                books.add(book);
            }
        }
        finally
        {
            dbHolder.lock.unlock();
        }
        return books;
    }

    /** The shelf's books, sorted when a comparator is given; decodeCover fills Book.cover. */
    public List<AppState.Book> getBooks(boolean decodeCover, Comparator<? super AppState.Book> comparator)
    {
        // Has no WHERE clause, so every shelf row comes back, including rows that refreshBook
        // marked offShelf.
        List<AppState.Book> books = queryBooks("", null, decodeCover);
        if(comparator != null)
            Collections.sort(books, comparator);
        return books;
    }

    public AppState.Book findBook(String name, String author, boolean decodeCover)
    {
        List<AppState.Book> books = queryBooks(" WHERE s.name = ? AND s.author = ?", new String[]{name, author}, decodeCover);
        // The shelf key lets at most one row match; the result is null when the book is not on the
        // shelf.
        return books.isEmpty() ? null : books.get(0);
    }

    /** The book named by the settings UI.ReadBookName and UI.ReadBookAuthor, when it is on the shelf. */
    public AppState.Book getReadingBook(boolean decodeCover)
    {
        AdCacheStore settings = AdCacheStore.getInstance();
        return findBook(settings.getString("UI.ReadBookName", ""), settings.getString("UI.ReadBookAuthor", ""), decodeCover);
    }

    /** Inserts or updates the book by name and author; a null field or a count of -1 keeps the stored value. */
    public void saveBook(AppState.Book book)
    {
        // A lastRefreshTime of 0 also counts as unknown. When nothing is known the update is
        // skipped, because SQLiteDatabase.update rejects empty values. When the update matches no
        // row, name and author are added and the row is inserted, and CONFLICT_IGNORE leaves an
        // existing row untouched. Example: a new Book with only name and author inserts a row with
        // counts 0 from the column defaults. A Book with chapterCount 12 that is already shelved
        // updates that column and inserts nothing.
        ContentValues values = new ContentValues();
        if(book.chapterCount != -1)
            values.put("chapterCount", book.chapterCount);
        if(book.unreadCount != -1)
            values.put("unreadCount", book.unreadCount);
        if(book.latestChapter != null)
            values.put("latestChapter", book.latestChapter);
        if(book.updateTime != null)
            values.put("updateTime", book.updateTime);
        if(book.lastRefreshTime != 0)
            values.put("lastRefreshTime", book.lastRefreshTime);
        if(book.coverBytes != null)
            values.put("cover", book.coverBytes);

        dbHolder.lock.lock();
        try
        {
            if(values.size() == 0 || updateShelf(book, values) == 0)
            {
                values.put("name", book.name);
                values.put("author", book.author);
                dbHolder.db.insertWithOnConflict("shelf", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        finally
        {
            dbHolder.lock.unlock();
        }
    }

    /**
     * Callers must hold dbHolder.lock. Returns the number of rows changed, which the shelf key
     * limits to 0 or 1.
     */
    private int updateShelf(AppState.Book book, ContentValues values)
    {
        return dbHolder.db.update("shelf", values, "name = ? AND author = ?", new String[]{book.name, book.author});
    }

    /** Takes the book off the shelf; true if it was there. */
    public boolean removeBook(AppState.Book book)
    {
        dbHolder.lock.lock();
        try
        {
            // Only the shelf row goes; the reading record and cached chapter files stay until
            // removeRecord and deleteCache run.
            return dbHolder.db.delete("shelf", "name = ? AND author = ?", new String[]{book.name, book.author}) > 0;
        }
        finally
        {
            dbHolder.lock.unlock();
        }
    }

    /** Deletes the book's reading record. */
    public void removeRecord(AppState.Book book)
    {
        dbHolder.lock.lock();
        try
        {
            dbHolder.db.delete("record", "name = ? AND author = ?", new String[]{book.name, book.author});
        }
        finally
        {
            dbHolder.lock.unlock();
        }
    }

    /** Records where the reader is in the book, and that it is being read now; a null title keeps the stored one. */
    public void saveRecord(String name, String author, int chapterIndex, String chapterTitle)
    {
        ContentValues values = new ContentValues();
        // Name and author are in values for the insert; on an update they rewrite the same key. A
        // null title keeps the stored title on update and leaves the column null on insert.
        // Example: the first call for a book inserts a row, and a later call with chapter 7
        // updates chapterIndex to 7 and the time.
        values.put("name", name);
        values.put("author", author);
        values.put("chapterIndex", chapterIndex);
        if(chapterTitle != null)
            values.put("chapterTitle", chapterTitle);
        values.put("lastReadTime", System.currentTimeMillis());
        dbHolder.lock.lock();
        try
        {
            if(dbHolder.db.update("record", values, "name = ? AND author = ?", new String[]{name, author}) == 0)
                dbHolder.db.insert("record", null, values);
        }
        finally
        {
            dbHolder.lock.unlock();
        }
    }

    /**
     * Asks the server for the book's chapter list and stores what changed. onItem gets the new
     * chapters, if any; onDone always follows.
     */
    public void refreshBook(final AppState.Book book, final UpdateCallback callback)
    {
        // Queued at NORMAL priority, below the HIGH library and settings downloads.
        HttpDispatcher.Request request = AppUtil.buildApiRequest("novelchapterlist?book=%s&author=%s&fmt=ztext", ApiConfig.apiBase, new Object[]{book.name, book.author});
        getDispatcher().enqueue(request, new HttpDispatcher.Callback()
        {
            @Override
            public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
            {
                // The row is read again instead of trusting the passed book, so the counts match
                // the shelf as it is when the reply arrives. If the book has left the shelf, the
                // update below matches no row and nothing is written.
                AppState.Book   stored  = findBook(book.name, book.author, false);
                ContentValues   values  = new ContentValues();
                // Every reply, failed or not, stamps the refresh time.
                values.put("lastRefreshTime", System.currentTimeMillis());
                ArrayList<Pair<String, String>> newChapters = new ArrayList<>();
                if(state == HttpConst.State.SUCCESS && stored != null)
                {
                    values.put("offShelf", 0);
                    List<String> titles = readChapterList(data);
                    // New chapters are the ones past the stored count. Example: 10 stored and 13
                    // titles give indices 10, 11 and 12, so chapterCount becomes 13, latestChapter
                    // becomes the title at index 12 and unreadCount grows by 3. A shorter or
                    // unparsable list adds nothing and changes only offShelf and the time.
                    for(int i = Math.max(stored.chapterCount, 0); i < titles.size(); i++)
                        newChapters.add(new Pair<>(String.valueOf(i), titles.get(i)));
                    if(!newChapters.isEmpty())
                    {
                        values.put("chapterCount", titles.size());
                        values.put("latestChapter", titles.get(titles.size() - 1));
                        values.put("unreadCount", Math.max(stored.unreadCount, 0) + newChapters.size());
                        values.put("updateTime", AppUtil.currentTimestamp());
                    }
                }
                else if(statusCode == 404)
                    values.put("offShelf", 1);

                dbHolder.lock.lock();
                try
                {
                    updateShelf(book, values);
                }
                finally
                {
                    dbHolder.lock.unlock();
                }
                // onItem runs after the lock is released, so the callback can read the updated
                // shelf.
                if(!newChapters.isEmpty())
                    callback.onItem(newChapters);
                return false;
            }

            @Override
            public void onFinish(HttpDispatcher.Request[] requests)
            {
                callback.onDone();
            }
        }, false, false, false, 0, HttpConst.Priority.NORMAL);
    }

    /**
     * The chapter titles of a chapter list reply (name, author, count, then a title a line); none
     * when the reply does not parse.
     */
    private static List<String> readChapterList(byte[] data)
    {
        // The third line holds the count and the titles start on the fourth. Example: reply lines
        // N, A, 2, One, Two give [One, Two]. A bad number, a negative count or fewer lines than
        // the count throws a RuntimeException, and the result is an empty list. On success the
        // list is a fixed-size view of the split array.
        String[] lines = AppUtil.toText(data).split("\n");
        try
        {
            return Arrays.asList(lines).subList(3, 3 + Integer.parseInt(lines[2].trim()));
        }
        catch(RuntimeException e)
        {
            return new ArrayList<>();
        }
    }

    /**
     * Downloads chapters from..to (-1, -1: the whole book) into app storage in the background and
     * broadcasts "cacheBookComplete" when all are there. force downloads stored chapters again.
     */
    public void cacheBook(String name, String author, int from, int to, boolean force)
    {
        CacheTask task = new CacheTask(name, author, from, to, force);
        // putIfAbsent lets only the first task for a book start. A second call made while that
        // task runs is dropped, even with another range or force.
        if(cacheTasks.putIfAbsent(task.key, task) == null)
            task.start();
    }

    public void stopCache(String name, String author)
    {
        CacheTask task = cacheTasks.get(bookKey(name, author));
        // The flag is checked before each chapter, so a download already in progress finishes
        // first; the task stays in cacheTasks until run ends.
        if(task != null)
            task.stopped = true;
    }

    public boolean isCaching(String name, String author)
    {
        return cacheTasks.containsKey(bookKey(name, author));
    }

    /** {chapters done, chapters to cache} while the book caches, else null. */
    public int[] getCacheProgress(String name, String author)
    {
        CacheTask task = cacheTasks.get(bookKey(name, author));
        // done and total are read separately, and both stay 0 until the chapter list has
        // downloaded.
        return task == null ? null : new int[]{task.done, task.total};
    }

    /** One key for a book: its name and author. */
    static String bookKey(String name, String author)
    {
        // Example: name A and author B give A, a newline, then B.
        return name + "\n" + author;
    }

    public File getBookCacheDir(String name, String author)
    {
        // nameUUIDFromBytes is deterministic, so a book always maps to the same folder under
        // files/cache whatever characters its name holds.
        return new File(getFilesDir(), "cache/" + UUID.nameUUIDFromBytes(bookKey(name, author).getBytes()));
    }

    public void deleteCache(AppState.Book book)
    {
        File    dir     = getBookCacheDir(book.name, book.author);
        File[]  files   = dir.listFiles();
        // listFiles returns null when the folder does not exist. Only files directly inside are
        // removed, and dir.delete succeeds only once the folder is empty.
        if(files != null)
            for(File file : files)
                file.delete();
        dir.delete();
    }

    /**
     * run does the whole job on the task's own thread. stopped, done and total are volatile
     * because stopCache and getCacheProgress use them from other threads.
     */
    private class CacheTask extends DelayedDialogThread
    {
        private final String        name;
        private final String        author;
        private final String        key;
        private final int           from;
        private final int           to;
        private final boolean       force;
        private volatile boolean    stopped;
        private volatile int        done;
        private volatile int        total;

        CacheTask(String name, String author, int from, int to, boolean force)
        {
            super("ThreadCacheBook");
            this.name   = name;
            this.author = author;
            this.key    = bookKey(name, author);
            this.from   = from;
            this.to     = to;
            this.force  = force;
        }

        @Override
        public void run()
        {
            boolean complete = false;
            try
            {
                // The chapter list is fetched first to bound the range. first clamps a negative
                // from to 0, and last is the final title when to is negative, else to capped at
                // the final title. Example: 50 titles with -1, -1 give chapters 0 to 49, total 50,
                // and from 10 to 100 gives 10 to 49, total 40. An empty or unparsable list makes
                // total 0 or negative, so the loop does nothing and no broadcast follows.
                List<String>    titles  = readChapterList(download("novelchapterlist?book=%s&author=%s&fmt=ztext", new Object[]{name, author}));
                int             first   = Math.max(from, 0);
                int             last    = to < 0 ? titles.size() - 1 : Math.min(to, titles.size() - 1);
                File            dir     = getBookCacheDir(name, author);
                total   = last - first + 1;
                dir.mkdirs();
                // done counts every chapter in the range, including existing files skipped when
                // force is off, so it reaches total only when the loop was not stopped.
                for(int i = first; i <= last && !stopped; i++, done++)
                {
                    File file = new File(dir, i + ".txt");
                    if(force || !file.exists())
                    {
                        // Each chapter is written raw to its index plus .txt. A failed download
                        // throws IOException, which ends the task and keeps the files already
                        // written.
                        byte[] text = download("novelchapter?book=%s&author=%s&index=%s&fmt=ztext", new Object[]{name, author, i});
                        try(FileOutputStream out = new FileOutputStream(file))
                        {
                            out.write(text);
                        }
                    }
                }
                // Stays false after a stop or an empty range.
                complete = total > 0 && done == total;
            }
            catch(IOException e)
            {
                Log.w("MyReader.Cache", name + ": " + e);
            }
            finally
            {
                // The task is removed in every case, even after an exception, so isCaching turns
                // false and a later cacheBook can start again. The completion broadcast goes out
                // only after a full run.
                cacheTasks.remove(key);
                if(complete)
                    sendBroadcast(new Intent("cacheBookComplete"));
            }
        }

        private byte[] download(String fmt, Object[] args) throws IOException
        {
            HttpDispatcher.Request request = AppUtil.buildApiRequest(fmt, ApiConfig.apiBase, args);
            // A blocking call on the task's thread through the shared OkHttp client instead of the
            // dispatcher. try-with-resources closes the response, and any non-2xx code becomes an
            // IOException.
            try(Response response = JNIHttpDriver.GetHttpClient().newCall(new Request.Builder().url(request.url).build()).execute())
            {
                if(!response.isSuccessful())
                    throw new IOException("HTTP " + response.code());
                return response.body().bytes();
            }
        }
    }

    /**
     * Downloads the book library into the tables book, tag and book_tag. isBusy() is true
     * meanwhile; onDone follows either way, and isLimited() tells whether it succeeded.
     */
    public void updateLibrary(final UpdateCallback callback)
    {
        // Set before queuing and cleared only in onFinish, so isBusy covers the whole download.
        busy = true;
        getDispatcher().enqueue(new HttpDispatcher.Request("booklibrary?fmt=ztext", true), new HttpDispatcher.Callback()
        {
            @Override
            public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
            {
                // A failed download leaves the old tables and the Data.LibraryReady flag as they
                // were.
                if(state != HttpConst.State.SUCCESS)
                    return false;

                SQLiteDatabase db = dbHolder.db;
                // The lock is taken before the transaction begins and released after it ends, so
                // no other access in this class sees the tables half replaced.
                dbHolder.lock.lock();
                db.beginTransaction();
                try
                {
                    db.delete("book_tag", null, null);
                    db.delete("tag", null, null);
                    db.delete("book", null, null);
                    Map<String, Long> tagIds = new HashMap<>();
                    for(String line : AppUtil.toText(data).split("\n"))
                    {
                        // Limit -1 keeps trailing empty fields, so a line with no tags still has
                        // five fields; shorter lines are skipped. Example: the tab-separated
                        // fields 7, T, W, 2 and x,y become book 7 with state 2 and two tags.
                        String[] fields = line.split("\t", -1);
                        if(fields.length < 5)
                            continue;
                        ContentValues book = new ContentValues();
                        book.put("bookid", Long.parseLong(fields[0]));
                        book.put("BookName", fields[1]);
                        book.put("Author", fields[2]);
                        book.put("BookState", Integer.parseInt(fields[3]));
                        db.insertOrThrow("book", null, book);
                        // TextUtils.split of an empty field yields no tags. tagIds gives each
                        // distinct tag one row per download, and later books reuse it; book_tag
                        // links each book to each of its tags.
                        for(String tag : TextUtils.split(fields[4], ","))
                        {
                            if(!tagIds.containsKey(tag))
                            {
                                ContentValues row = new ContentValues();
                                row.put("tag", tag);
                                tagIds.put(tag, db.insertOrThrow("tag", null, row));
                            }
                            ContentValues row = new ContentValues();
                            row.put("bookid", Long.parseLong(fields[0]));
                            row.put("tagid", tagIds.get(tag));
                            db.insertOrThrow("book_tag", null, row);
                        }
                    }
                    // Reached only when every line parsed and inserted; the flag that ends
                    // isLimited and the broadcast follow it.
                    db.setTransactionSuccessful();
                    AdCacheStore.getInstance().putBoolean("Data.LibraryReady", true);
                    sendBroadcast(new Intent("clientBookLibUpdateComplete"));
                }
                catch(RuntimeException e)
                {
                    // A bad number or a failed insert, such as a repeated bookid, lands here
                    // without setTransactionSuccessful, so endTransaction rolls back the deletes
                    // and inserts and the old library stays.
                    Log.w("MyReader.Library", "bad library: " + e);
                }
                finally
                {
                    db.endTransaction();
                    dbHolder.lock.unlock();
                }
                return false;
            }

            @Override
            public void onFinish(HttpDispatcher.Request[] requests)
            {
                // busy is cleared before onDone, so the callback already sees the download as
                // finished.
                busy = false;
                callback.onDone();
            }
        }, false, false, false, 0, HttpConst.Priority.HIGH);
    }

    /** Stores each setting that the server sends at start. */
    private void loadServerSettings()
    {
        getDispatcher().enqueue(new HttpDispatcher.Request("clientsettings?fmt=ztext", true), new HttpDispatcher.Callback()
        {
            @Override
            public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
            {
                if(state == HttpConst.State.SUCCESS)
                {
                    for(String line : AppUtil.toText(data).split("\n"))
                    {
                        // Each line is split at its first '=' into a key and a value. Example:
                        // k=v=w stores v=w under k. Lines with no '=' or a leading '=' are
                        // skipped.
                        int split = line.indexOf('=');
                        if(split > 0)
                            AdCacheStore.getInstance().putString(line.substring(0, split), line.substring(split + 1));
                    }
                    // Recomputed after the new settings are stored, so AppState.showNotice follows
                    // the notice just received; a failed request leaves it as it was.
                    setNotifyShown(isNoticeActive());
                }
                return false;
            }
        }, false, false, false, 0, HttpConst.Priority.HIGH);
    }

    /** True when the server's notice has content and the reader has not closed this notice. */
    public boolean isNoticeActive()
    {
        AdCacheStore    settings    = AdCacheStore.getInstance();
        String          content     = settings.getString("Logic.Notify.Content", "");
        // The end time, content and URL are joined and passed through the Encoder, and that text
        // is compared with the value stored under Logic.Notify.IGet. A match makes the notice
        // inactive, and empty content always gives false.
        byte[]          notice      = (settings.getString("Logic.Notify.EndTime", "") + content + settings.getString("Logic.Notify.URL", "")).getBytes();
        Encoder         encoder     = new Encoder();
        encoder.write(notice, 0, notice.length);
        return !TextUtils.isEmpty(content) && !encoder.toString().equals(settings.getString("Logic.Notify.IGet", ""));
    }

    public void setNotifyShown(boolean shown)
    {
        // Only sets the shared flag; nothing here shows or hides a view.
        AppState.showNotice = shown;
    }
}
