package com.lorsalix.myreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Driver.JNIHttpDriver;
import com.lorsalix.myreader.util.AdCacheStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;

/**
 * What the tests share: the book server stand-in, which each test class starts on this machine,
 * a downloaded book library, shelf rows, and looking at screens.
 */
public class TestSupport
{
    @BeforeClass
    public static void server() throws IOException
    {
        startServer(false);
    }

    @AfterClass
    public static void stop()
    {
        stopServer();
    }

    @Before
    public void library()
    {
        libraryReady();
    }

    /**
     * Lets the background work that the test started end within it: the launch refresh, the
     * requests and the cover downloads. Left running, it saves books into the next test's shelf
     * and posts its toasts there.
     */
    @After
    public void settle()
    {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) field(AppMain.getInstance().getDispatcher(), "executor");
        waitFor(() -> field(ActBookShelf.class, "shelfRefreshThread") == null && requests.getCompletedTaskCount() == requests.getTaskCount()
                && JNIHttpDriver.GetHttpClient().dispatcher().runningCallsCount() == 0);
        idle();
    }

    /** A copy of stubs/data that each test may change; its server answers the start's settings request only when asked to. */
    public static File          data;
    private static HttpServer   server;

    /** Starts the book server stand-in on this machine over a fresh copy of stubs/data and points the app at it. */
    public static void startServer(boolean withSettings) throws IOException
    {
        stopServer();
        data = Files.createTempDirectory("bookserver").toFile();
        copy(new File("stubs/data").toPath(), data.toPath());
        if(!withSettings)
            new File(data, "settings.properties").delete();
        server = BookServer.start(0, data);
        ApiConfig.apiBase = "127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void stopServer()
    {
        if(server != null)
            server.stop(0);
        server = null;
    }

    private static void copy(Path from, Path to) throws IOException
    {
        for(Path path : (Iterable<Path>) Files.walk(from)::iterator)
            if(!Files.isDirectory(path))
            {
                Files.createDirectories(to.resolve(from.relativize(path)).getParent());
                Files.copy(path, to.resolve(from.relativize(path)));
            }
    }

    /** The book library is there, so the shelf is not limited. */
    public static void libraryReady()
    {
        AdCacheStore.getInstance().putBoolean("Data.LibraryReady", true);
    }

    /** A shelf row, refreshed just now, so that the launch refresh leaves it alone. */
    public static void addBook(String name, String author, int chapterCount, int unreadCount, String latestChapter, String updateTime)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("author", author);
        values.put("chapterCount", chapterCount);
        values.put("unreadCount", unreadCount);
        values.put("latestChapter", latestChapter);
        values.put("updateTime", updateTime);
        values.put("lastRefreshTime", System.currentTimeMillis());
        AppMain.getInstance().getDatabase().db.insertOrThrow("shelf", null, values);
    }

    public static void addRecord(String name, String author, int chapterIndex, String chapterTitle, long lastReadTime)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("author", author);
        values.put("chapterIndex", chapterIndex);
        values.put("chapterTitle", chapterTitle);
        values.put("lastReadTime", lastReadTime);
        AppMain.getInstance().getDatabase().db.insertOrThrow("record", null, values);
    }

    public static <T extends Activity> T start(Class<T> cls)
    {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        idle();
        return controller.get();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the UI until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while(true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if(condition.getAsBoolean())
                return;
            if(System.currentTimeMillis() > end)
                fail("timed out");
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /** The list's row views, laid out anew. */
    public static List<View> rows(ListView list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for(int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    public static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown view under root whose text is text, or null. */
    public static View withText(View root, String text)
    {
        if(root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown())
            return root;
        if(root instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if(found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row of the dialog whose text is text. */
    public static void tap(Dialog dialog, String text)
    {
        View view = withText(dialog.getWindow().getDecorView(), text);
        if(view == null)
            fail("no \"" + text + "\" in the dialog");
        view.performClick();
        idle();
    }

    /** A private field of the object, or a static one of the class, for what the code keeps to itself. */
    public static Object field(Object owner, String name)
    {
        return reflect(owner, name, false, null);
    }

    public static void setField(Object owner, String name, Object value)
    {
        reflect(owner, name, true, value);
    }

    private static Object reflect(Object owner, String name, boolean set, Object value)
    {
        try
        {
            java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            Object target = owner instanceof Class ? null : owner;
            if(set)
                field.set(target, value);
            return field.get(target);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String string(int id, Object... args)
    {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    public static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
