/*
 * Tests the library under Robolectric against a local HTTP server that records each request body
 * and answers with the current value of status. Because ReportManager is a singleton, each test
 * calls init again to point it at that test's server. waitFor polls with a time limit, and runJob
 * starts MyJobService directly the way JobScheduler would.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Server handler threads add to this list while the test thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a status change made by the test reaches the server's handler thread.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String url;
    private final Context app = RuntimeEnvironment.getApplication();
    private final ReportManager manager = ReportManager.getInstance();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The "\\A" delimiter makes the whole request body a single token.
            received.add(new Scanner(exchange.getRequestBody()).useDelimiter("\\A").next());
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most 100 rounds of 100 ms, about 10 s, running pending main-looper work each
        // round. It returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    static ShadowJobService runJob() throws InterruptedException {
        MyJobService service = Robolectric.setupService(MyJobService.class);
        // Passing true means the job keeps running after onStartJob returns, so finishing is
        // awaited separately.
        assertTrue(service.onStartJob(null));
        ShadowJobService job = shadowOf(service);
        waitFor(job::getIsJobFinished);
        assertTrue(job.getIsJobFinished());
        return job;
    }

    @Test
    public void reportSendsKnownTableAndDropsUnknown() throws Exception {
        manager.init(app, url);
        manager.report("nope", "x");
        manager.report("act", "u1");
        waitFor(() -> !received.isEmpty());
        assertEquals(Collections.singletonList("act:u1"), received);
    }

    @Test
    public void jobUploadsFailedSendsThenStopsQueue() throws Exception {
        status = 500;
        manager.init(app, url);
        manager.report("act", "u1");
        manager.report("page", "p1");
        File cache = new File(app.getFilesDir(), ReportManager.CACHE_FILE);
        // 15 bytes is "act:u1\n" (7) plus "page:p1\n" (8), meaning both failed sends reached the
        // cache.
        waitFor(() -> received.size() == 2 && cache.length() == 15);
        status = 200;
        // The job is expected to ask for a reschedule even after a successful upload.
        assertTrue(runJob().getIsRescheduleNeeded());
        // The job's upload arrives as a third request that holds the whole cache in one body.
        assertEquals("act:u1\npage:p1\n", received.get(2));
        assertFalse(cache.exists());
        // stop() ended the consumer thread; the next report starts a fresh one.
        manager.report("act", "u2");
        waitFor(() -> received.size() == 4);
        assertEquals("act:u2", received.get(3));
    }

    @Test
    public void jobWithoutInitAsksRetry() throws Exception {
        // With no context, the job must still finish, ask to be retried and send nothing.
        manager.context = null;
        assertTrue(runJob().getIsRescheduleNeeded());
        assertTrue(received.isEmpty());
    }

    @Test
    public void formatTableKeysByNameBeforeColon() {
        FormatTableLoader loader = new FormatTableLoader(app);
        assertEquals("act", loader.formats.get("act").name);
        // The key is the text before the first colon, while format keeps the whole line.
        assertEquals("page:uid,page,stay", loader.formats.get("page").format);
    }

    @Test
    public void queueHandsItemsInOrderAndDropsNull() throws Exception {
        List<Integer> got = Collections.synchronizedList(new ArrayList<Integer>());
        ConsumerQueue.QueueConfig<Integer> config = new ConsumerQueue.QueueConfig<>();
        config.consumer = got::add;
        ConsumerQueue<Integer> queue = new ConsumerQueue<>(config);
        queue.enqueue(1);
        queue.enqueue(null);
        queue.enqueue(2);
        // Waiting for at least 2 items lets any stray extra item show up in the equality check.
        waitFor(() -> got.size() >= 2);
        assertEquals(Arrays.asList(1, 2), got);
    }
}
