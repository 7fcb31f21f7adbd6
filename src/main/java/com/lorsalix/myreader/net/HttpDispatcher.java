/*
 * Each request runs as a Task on one of three worker threads, taken in priority order. A Task may
 * answer from a cache file named after the URL, then fetches with the shared OkHttp client. It
 * keeps a reply only if the callback accepted it, and it ends by calling onFinish whatever
 * happened.
 */
package com.lorsalix.myreader.net;

import android.util.Log;

import com.lorsalix.myreader.ApiConfig;
import com.lorsalix.myreader.Driver.JNIHttpDriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;

/**
 * Runs HTTP requests on background threads, the higher priority first, and keeps replies in a
 * file cache when asked to.
 */
public class HttpDispatcher
{
    public static class Request
    {
        public final String url;

        public Request(String hostAndPath)
        {
            url = "http://" + hostAndPath;
        }

        /** A path on the app's server when onAppServer is true. */
        public Request(String path, boolean onAppServer)
        {
            this(onAppServer ? ApiConfig.apiBase + path : path);
        }
    }

    public static abstract class Callback
    {
        /** Returns true when the reply is good to keep in the cache. */
        public abstract boolean onResult(Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache);

        public void onFinish(Request[] requests)
        {
        }
    }

    private final File                  cacheDir;
    private final AtomicLong            sequence    = new AtomicLong();
    /**
     * Core and maximum size are both 3 and the queue is unbounded, so a fourth task waits in the
     * queue instead of adding a thread; the first three tasks start at once, whatever their
     * priority.
     */
    private final ThreadPoolExecutor    executor    = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    public HttpDispatcher(File cacheDir)
    {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    /**
     * readCache: answer from a cached reply no older than cacheSeconds (-1: any age);
     * refresh: ask the server as well after a cached answer;
     * writeCache: keep a successful reply that onResult accepted.
     */
    public void enqueue(final Request request, final Callback callback, final boolean readCache, final boolean writeCache,
                        final boolean refresh, final int cacheSeconds, HttpConst.Priority priority)
    {
        executor.execute(new Task(priority, sequence.getAndIncrement())
        {
            @Override
            public void run()
            {
                Request[]   requests    = {request};
                // A name-based UUID of the URL bytes gives the same file name for the same URL on
                // every run.
                File        file        = new File(cacheDir, UUID.nameUUIDFromBytes(request.url.getBytes()).toString());
                try
                {
                    long age = System.currentTimeMillis() - file.lastModified();
                    // cacheSeconds * 1000L is long math, so large values do not overflow; with
                    // cacheSeconds 60, a file written 30 s ago (age 30000 ms) is served.
                    if(readCache && file.exists() && (cacheSeconds < 0 || age <= cacheSeconds * 1000L))
                    {
                        // The cached answer's return value is ignored; without refresh the task
                        // stops here, and the finally block still calls onFinish.
                        callback.onResult(requests, 0, HttpConst.State.SUCCESS, 200, Files.readAllBytes(file.toPath()), true);
                        if(!refresh)
                            return;
                    }

                    HttpConst.State state   = HttpConst.State.FAILED;
                    int             code    = 0;
                    byte[]          data    = null;
                    okhttp3.Request call    = new okhttp3.Request.Builder().url(request.url).build();
                    try(Response response = JNIHttpDriver.GetHttpClient().newCall(call).execute())
                    {
                        code = response.code();
                        // On an IOException data stays null and code 0, so the callback gets
                        // FAILED with null data; a non-2xx reply keeps its code and body but is
                        // FAILED.
                        data = response.body().bytes();
                        if(response.isSuccessful())
                            state = HttpConst.State.SUCCESS;
                    }
                    catch(IOException e)
                    {
                        Log.w("MyReader.Http", request.url + ": " + e);
                    }
                    // The callback runs first and decides; the file is written only for a SUCCESS
                    // reply it accepted with writeCache set, and a write error is only logged.
                    if(callback.onResult(requests, 0, state, code, data, false) && writeCache && state == HttpConst.State.SUCCESS)
                        Files.write(file.toPath(), data);
                }
                catch(IOException e)
                {
                    Log.w("MyReader.Http", "cache " + file + ": " + e);
                }
                finally
                {
                    callback.onFinish(requests);
                }
            }
        });
    }

    private static abstract class Task implements Runnable, Comparable<Task>
    {
        private final HttpConst.Priority    priority;
        private final long                  order;

        Task(HttpConst.Priority priority, long order)
        {
            this.priority   = priority;
            this.order      = order;
        }

        @Override
        public int compareTo(Task other)
        {
            // The reversed arguments put the later Priority constant first; equal priorities fall
            // back to the sequence number, so they run in enqueue order.
            int byPriority = other.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
