package com.lorsalix.myreader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorsalix.myreader.util.AdCacheStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * State shared by the whole app, and the small types that the screens pass around.
 */
public class AppState
{
    public static boolean   isPhone         = true;
    public static boolean   isTablet        = false;
    public static boolean   showNotice      = false;
    public static boolean   showUpdateTip   = false;
    /** Suffix of the "UI.ShowSelectSexAct" flag, so that the prompt is kept once per reader. */
    public static String    userSexKey      = "";

    /** True while the reader has not chosen a sex in ActSelectSex. */
    public static boolean needSelectSex()
    {
        return AdCacheStore.getInstance().getInt("UI.ReaderSex", -1) < 0;
    }

    public static boolean isSharePromptEnabled()
    {
        return AdCacheStore.getInstance().getBoolean("Share.EnablePrompt", true);
    }

    public static boolean isSharePromptBlocked()
    {
        return AdCacheStore.getInstance().getBoolean("Share.BlockPrompt", false);
    }

    public static void showToast(int textId)
    {
        showToast(AppMain.getInstance().getString(textId), false);
    }

    public static void showToast(String text)
    {
        showToast(text, false);
    }

    public static void showToast(final String text, final boolean longer)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(AppMain.getInstance(), text, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static class ReadProgress
    {
        public int      chapterIndex;
        public String   chapterTitle;
        public long     lastReadTime;
    }

    /**
     * A book on the shelf. A count of -1 or a null field means "not known": saveBook keeps the
     * stored value for it.
     */
    public static class Book
    {
        public String       name;
        public String       author;
        public int          chapterCount    = -1;
        public int          unreadCount     = -1;
        public String       latestChapter;
        public String       updateTime;
        public long         lastRefreshTime;
        public Bitmap       cover;
        public byte[]       coverBytes;
        public ReadProgress readProgress;
    }

    public enum BookState
    {
        INVALID,
        OVER,
        WRITING,
        NOJJ;

        public static BookState fromCode(int code)
        {
            return code > 0 && code < values().length ? values()[code] : INVALID;
        }
    }

    public static abstract class UiTask
    {
        public abstract void execute();
    }

    public static class TextReader
    {
        private final BufferedReader reader;

        public TextReader(String text)
        {
            reader = new BufferedReader(new StringReader(text));
        }

        public String readLine() throws IOException
        {
            return reader.readLine();
        }
    }
}
