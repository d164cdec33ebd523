/*
 * Runs a scheduled job that has the ReportManager singleton upload its cached report data from a
 * background AsyncTask, and then tells the scheduler that the work has ended.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.ReportCallback;
import com.cm.base.infoc.util.InfocLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
       private CacheUploadTask cacheTask;

       @Override
       public boolean onStartJob(JobParameters jobParameters) {
            InfocLog.debug("onStartJob");

            cacheTask = new CacheUploadTask();
            cacheTask.execute(jobParameters);

            // Returning true means the work goes on in the task, so jobFinished must be called
            // later, which checkCache or its callback does.
            return true;
        }


       @Override
        public boolean onStopJob(JobParameters jobParameters) {
            InfocLog.debug("onStopJob");
            if(cacheTask != null) {
                // Interrupts the background task if it is still running.
                cacheTask.cancel(true);
            }
           //需要在系统中重新安排工作,返回true。
            return true;
        }


        final class CacheUploadTask extends AsyncTask<JobParameters, Integer, Void> {

            @Override
            protected final Void doInBackground(JobParameters[] params) {
                return checkCache(params);
            }

            private Void checkCache(final JobParameters... params) {
                final ReportManager manager = ReportManager.getInstance();
                // A null context means the manager was not set up, so the job ends at once and
                // asks to be rescheduled.
                if(manager.context == null) {
                    InfocLog.error("初始化失败，关闭jobschedule");
                    MyJobService.this.jobFinished(params[0], true);
                    return null;
                }
                InfocLog.debug("jobschedule事件检查缓存数据");
                manager.reportCache(new ReportCallback(){

                    @Override
                    public void onFinished() {
                        InfocLog.debug("jobschedule执行上报完成");
                        // On Android N and later the job finishes with a reschedule request and
                        // the manager is stopped; on earlier versions it finishes without
                        // rescheduling.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            MyJobService.this.jobFinished(params[0], true);
                            manager.stop();//需要主动停止
                        }else {
                            MyJobService.this.jobFinished(params[0], false);
                        }
                    }});
                return null;
            }

        }
    }
