/*
 * Static helpers the app's screens share. They cover a network check, a disk-space check, a lookup
 * of a book's off-shelf flag under the database lock, timestamp text in one fixed format, and
 * starting the reader, a link viewer or process exit. buildApiRequest turns a format string and
 * arguments into a dispatcher request, and loadCover uses it for covers. loadCover answers on the
 * caller's thread when the cover is in memory or stored, and later on a dispatcher thread when the
 * cover comes from the server.
 */
package com.lorsalix.myreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StatFs;
import android.util.LruCache;

import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActivityBase;
import com.lorsalix.myreader.net.HttpConst;
import com.lorsalix.myreader.net.HttpDispatcher;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil
{
    private static final String                     TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Holds at most 64 covers, since LruCache counts each entry as 1 when sizeOf is not
     * overridden; the least recently used one is dropped first.
     */
    private static final LruCache<String, Bitmap>   covers      = new LruCache<>(64);

    /** True when a network is connected; otherwise false, with a toast when asked. */
    public static boolean checkNetwork(boolean toast)
    {
        // getActiveNetworkInfo gives null with no network, which the null check below turns into
        // false.
        ConnectivityManager manager = (ConnectivityManager) AppMain.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         info    = manager.getActiveNetworkInfo();
        boolean             online  = info != null && info.isConnected();
        if(!online && toast)
            AppState.showToast(R.string.toast_network_unavailable);
        return online;
    }

    /** True when the server last said that it no longer has the book: it is off the shelf. */
    public static boolean isBookBusy(String name, String author, ActivityBase activity)
    {
        AppMain.DbHolder holder = AppMain.getInstance().getDatabase();
        // The lock is held for the whole query; try-with-resources closes the cursor before the
        // finally block unlocks.
        holder.lock.lock();
        try(Cursor cur = holder.db.rawQuery("SELECT offShelf FROM shelf WHERE name = ? AND author = ?", new String[]{name, author}))
        {
            // A missing row, as for a book not on the shelf, gives false; any nonzero offShelf
            // gives true.
            return cur.moveToNext() && cur.getInt(0) != 0;
        }
        finally
        {
            holder.lock.unlock();
        }
    }

    public static long parseTime(String time) throws ParseException
    {
        // A new formatter on each call keeps threads from sharing a SimpleDateFormat, which is not
        // thread-safe; Locale.US keeps the digits ASCII. Text not in yyyy-MM-dd HH:mm:ss form
        // throws ParseException, and the time is read in the default time zone.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
    }

    public static String currentTimestamp()
    {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    public static boolean hasFreeSpace(long bytes)
    {
        return new StatFs(AppMain.getInstance().getFilesDir().getPath()).getAvailableBytes() >= bytes;
    }

    /** Opens the book in the reader, at the chapter of its reading record. */
    public static void openBook(Activity activity, String name, String author)
    {
        AppState.Book book = AppMain.getInstance().findBook(name, author, false);
        Intent intent = new Intent(activity, ActBookRead.class);
        intent.putExtra("BookName", name);
        intent.putExtra("BookAuthor", author);
        // With no stored book or no reading record the reader starts at chapter 0; ChapterCount is
        // 0 when the book is unknown.
        intent.putExtra("ChapterIndex", book != null && book.readProgress != null ? book.readProgress.chapterIndex : 0);
        intent.putExtra("ChapterCount", book != null ? book.chapterCount : 0);
        activity.startActivity(intent);
    }

    public static void openBook(Activity activity, String url)
    {
        openUrl(activity, url);
    }

    public static void openUrl(Activity activity, String url)
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(ActivityNotFoundException e)
        {
            // With no app able to open the link, the url itself is shown as a toast.
            AppState.showToast(url, false);
        }
    }

    /** Closes every screen of the app and ends its process. */
    public static void exitApp(int code)
    {
        ActivityBase activity = AppMain.getInstance().getTopActivity();
        if(activity != null)
            activity.finishAffinity();
        // finishAffinity closes the top screen's task stack first; killProcess then ends the
        // process at once.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** A request for fmt on the server at base, each argument URL-encoded. */
    public static HttpDispatcher.Request buildApiRequest(String fmt, String base, Object[] args)
    {
        Object[] encoded = new Object[args.length];
        for(int i = 0; i < args.length; i++)
            encoded[i] = Uri.encode(String.valueOf(args[i]));
        return new HttpDispatcher.Request(base + String.format(fmt, encoded));
    }

    public static String toText(byte[] data)
    {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static abstract class CoverCallback
    {
        public abstract void onCover(Bitmap cover, boolean fromMemory);
        public abstract void onFail();
    }

    /**
     * The book's cover: from memory, else the stored cover, else the server's, which is then
     * stored. cacheSeconds goes to the dispatcher's cache.
     */
    public static void loadCover(final String name, final String author, final CoverCallback callback, int cacheSeconds, HttpConst.Priority priority)
    {
        final String    key     = AppMain.bookKey(name, author);
        Bitmap          cached  = covers.get(key);
        if(cached != null)
        {
            callback.onCover(cached, true);
            return;
        }
        AppState.Book stored = AppMain.getInstance().findBook(name, author, true);
        if(stored != null && stored.cover != null)
        {
            covers.put(key, stored.cover);
            callback.onCover(stored.cover, false);
            return;
        }
        HttpDispatcher.Request request = buildApiRequest("novelcover?book=%s&author=%s", ApiConfig.apiBase, new Object[]{name, author});
        AppMain.getInstance().getDispatcher().enqueue(request, new HttpDispatcher.Callback()
        {
            @Override
            public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
            {
                // A failed request and bytes that do not decode as an image both end in onFail.
                Bitmap cover = state == HttpConst.State.SUCCESS ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if(cover == null)
                {
                    callback.onFail();
                    return false;
                }
                AppState.Book book  = new AppState.Book();
                book.name           = name;
                book.author         = author;
                book.coverBytes     = data;
                // The saved book carries the raw reply bytes, with only name and author besides.
                AppMain.getInstance().saveBook(book);
                covers.put(key, cover);
                callback.onCover(cover, false);
                return true;
            }
        }, false, false, false, cacheSeconds, priority);
    }
}
