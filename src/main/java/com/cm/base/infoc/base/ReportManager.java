/*
 * init must run before report or reportCache: it keeps the application context and server URL,
 * loads the format table, builds a queue whose consumer posts each record and appends it to the
 * cache when the post fails, and schedules job JOB_ID for MyJobService. report only checks the
 * table name before queuing. appendCache writes the cache file and reportCache reads, posts and
 * deletes it, and both hold the manager's lock, so no append can fall between an upload's read and
 * its delete. post is the single HTTP path for single records and for the whole cache.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.cm.base.infoc.callback.ReportCallback;
import com.cm.base.infoc.util.InfocLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends records of the tables that kfmt.dat names to the report server. A record whose send fails
 * is kept in a cache file until MyJobService uploads it.
 */
public final class ReportManager {
    /**
     * Created eagerly, but report, reportCache and stop use fields that only init sets.
     */
    private static final ReportManager instance = new ReportManager();
    /**
     * Lives in the app's files directory and holds one failed record per line; the tests read it
     * by this name.
     */
    static final String CACHE_FILE = "infoc.cache";
    /**
     * JobScheduler replaces a pending job with the same id, so calling init again does not stack
     * jobs.
     */
    static final int JOB_ID = 1;

    /**
     * Package-private so tests can set it; JobsTest clears it to simulate a manager that was never
     * initialised.
     */
    Context context;
    private String serverUrl;
    FormatTableLoader formatTable;
    ConsumerQueue<String> reportQueue;

    public static ReportManager getInstance() {
        return instance;
    }

    public void init(Context ctx, String url) {
        // The application context is kept so the long-lived singleton does not hold on to a
        // shorter-lived context.
        context = ctx.getApplicationContext();
        serverUrl = url;
        formatTable = new FormatTableLoader(context);
        ConsumerQueue.QueueConfig<String> config = new ConsumerQueue.QueueConfig<>();
        // Each record is posted on its own. With status 500, "act:u1" and "page:p1" both fail and
        // leave the 15-byte cache "act:u1\npage:p1\n".
        config.consumer = new ConsumerQueue.ItemConsumer<String>() {
            @Override
            public void accept(String record) {
                // getBytes uses the platform default charset, the same one appendCache writes
                // with.
                if (!post(record.getBytes())) {
                    appendCache(record);
                }
            }
        };
        reportQueue = new ConsumerQueue<>(config);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job only needs some network connection, with no other constraints.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    /** Queues "table:data" when kfmt.dat names the table, and drops it otherwise. */
    public void report(String table, String data) {
        // A null map or an unknown name logs an error and queues nothing.
        if (formatTable.formats == null || !formatTable.formats.containsKey(table)) {
            InfocLog.error("kfmt.dat 中没有这个表: " + table);
            return;
        }
        // report("act", "u1") queues "act:u1".
        reportQueue.enqueue(table + ":" + data);
    }

    /** Uploads the cached records, removes the cache once the server took them, then calls back. */
    public void reportCache(ReportCallback callback) {
        File cache = new File(context.getFilesDir(), CACHE_FILE);
        try {
            // This is the same lock appendCache takes, so the file cannot grow between being read
            // and being deleted.
            synchronized (this) {
                if (cache.exists()) {
                    // The whole file is sent as one body, sized from its current length.
                    byte[] body = new byte[(int) cache.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
                        in.readFully(body);
                    }
                    // A non-200 answer keeps the file, so its records are retried on the next
                    // call.
                    if (post(body)) {
                        cache.delete();
                    }
                }
            }
        } catch (IOException e) {
            InfocLog.logException(e);
        } finally {
            // Runs after success, after a failed post and after a read error.
            callback.onFinished();
        }
    }

    /** Ends the consumer thread; the next report starts a fresh one. */
    public void stop() {
        // A null consumerThread means no consumer is running, and the call does nothing.
        synchronized (reportQueue.queue) {
            if (reportQueue.consumerThread != null) {
                reportQueue.consumerThread.interrupt();
            }
        }
    }

    private synchronized void appendCache(String record) {
        InfocLog.debug("上报失败，写入缓存");
        // Opened in append mode, so earlier failed records stay and each record ends with a
        // newline.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), CACHE_FILE), true)) {
            out.write((record + "\n").getBytes());
        } catch (IOException e) {
            InfocLog.logException(e);
        }
    }

    /**
     * Returns true only for HTTP 200; other 2xx codes and any IOException count as failure. The
     * connection is disconnected on every path.
     */
    private boolean post(byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            InfocLog.logException(e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
