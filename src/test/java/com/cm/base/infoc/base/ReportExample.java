package com.cm.base.infoc.base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part: init, report each -Dinfoc.reports record (table:data,...) to -Dinfoc.url,
 * then run the job that init scheduled as JobScheduler would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ReportManager manager = ReportManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), System.getProperty("infoc.url"));
        for (String record : System.getProperty("infoc.reports").split(",")) {
            int colon = record.indexOf(':');
            manager.report(record.substring(0, colon), record.substring(colon + 1));
        }
        Thread consumer = manager.reportQueue.consumerThread;
        while (!manager.reportQueue.queue.isEmpty()) {
            Thread.sleep(100);
        }
        ShadowJobService job = JobsTest.runJob();
        // The job's stop() ends the consumer once its last send is done.
        if (consumer != null) {
            consumer.join();
        }
        System.out.println("jobFinished=" + job.getIsJobFinished() + " reschedule=" + job.getIsRescheduleNeeded());
    }
}
