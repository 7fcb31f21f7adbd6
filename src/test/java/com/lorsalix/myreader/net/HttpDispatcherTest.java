/*
 * Runs requests through the app's HttpDispatcher and checks what its callbacks receive. One test
 * checks that a cached reply is handed back with fromCache set once the server can no longer
 * produce it, and that an uncached request then reports the failure. The other checks that queued
 * requests of higher priority are served first once a worker thread frees up. Callbacks run off
 * the test thread, so results go into thread-safe lists that the test polls with waitFor.
 */
package com.lorsalix.myreader.net;

import static org.junit.Assert.*;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HttpDispatcherTest extends TestSupport
{
    /** Notes each result as "state statusCode fromCache" and then "finish". */
    private static class Log extends HttpDispatcher.Callback
    {
        /**
         * Written from dispatcher threads and read by the polling test thread, hence a
         * copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
        {
            events.add(state + " " + statusCode + " " + fromCache);
            return true;
        }

        @Override
        public void onFinish(HttpDispatcher.Request[] requests)
        {
            events.add("finish");
        }
    }

    private static List<String> run(String path, boolean cache)
    {
        Log log = new Log();
        AppMain.getInstance().getDispatcher().enqueue(new HttpDispatcher.Request(path, true), log, cache, cache, false, -1, HttpConst.Priority.NORMAL);
        // Blocks until onFinish has run, so the returned list holds every result event of this
        // request.
        waitFor(() -> log.events.contains("finish"));
        return log.events;
    }

    @Test
    public void cachedRepliesAnswerAgainAndFailuresSaySo()
    {
        assertEquals(List.of("SUCCESS 200 false", "finish"), run("res/recommand.json", true));
        // Removing the file behind res/recommand.json makes live fetches of it fail, so the next
        // cached call can only be answered from the copy stored by the first call.
        assertTrue(new File(data, "categories.tsv").delete());
        assertEquals(List.of("SUCCESS 200 true", "finish"), run("res/recommand.json", true));
        // With caching off, the same request reaches the server, and its 404 comes back as FAILED.
        assertEquals(List.of("FAILED 404 false", "finish"), run("res/recommand.json", false));
    }

    @Test
    public void higherPriorityRunsFirst() throws Exception
    {
        // Counts blockers that have entered onResult; awaiting it proves three dispatcher threads
        // are held busy before the prioritised requests are queued.
        final CountDownLatch    entered = new CountDownLatch(3);
        final CountDownLatch    first   = new CountDownLatch(1);
        final CountDownLatch    rest    = new CountDownLatch(1);
        final List<String>      order   = new CopyOnWriteArrayList<>();
        HttpDispatcher          http    = AppMain.getInstance().getDispatcher();
        for(int i = 0; i < 3; i++)
        {
            final CountDownLatch release = i == 0 ? first : rest;
            http.enqueue(new HttpDispatcher.Request("clientversion?fmt=ztext", true), new HttpDispatcher.Callback()
            {
                @Override
                public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
                {
                    entered.countDown();
                    try
                    {
                        release.await();
                    }
                    catch(InterruptedException e)
                    {
                        throw new RuntimeException(e);
                    }
                    order.add("blocker");
                    return false;
                }
            }, false, false, false, 0, HttpConst.Priority.NORMAL);
        }
        // Queuing LOW and HIGH only after all three blockers are stuck keeps an idle thread from
        // taking either early, so both wait in the queue together.
        entered.await();
        for(final HttpConst.Priority priority : new HttpConst.Priority[]{HttpConst.Priority.LOW, HttpConst.Priority.HIGH})
            http.enqueue(new HttpDispatcher.Request("clientversion?fmt=ztext", true), new HttpDispatcher.Callback()
            {
                @Override
                public boolean onResult(HttpDispatcher.Request[] requests, int index, HttpConst.State state, int statusCode, byte[] data, boolean fromCache)
                {
                    order.add(priority.name());
                    return false;
                }
            }, false, false, false, 0, priority);
        // Freeing only the first blocker leaves a single thread to drain the queue, which should
        // pick HIGH before LOW even though LOW was queued first.
        first.countDown();
        waitFor(() -> order.size() == 3);
        // Snapshot before releasing the other blockers, whose own "blocker" entries would
        // otherwise join the list; while they are held, the three entries can only be the first
        // blocker, HIGH and LOW.
        List<String> seen = List.copyOf(order);
        rest.countDown();
        assertEquals(List.of("blocker", "HIGH", "LOW"), seen);
    }
}
