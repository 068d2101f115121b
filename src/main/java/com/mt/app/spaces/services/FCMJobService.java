/*
 * Runs a dispatched job that parses the job's "text" extra as JSON and hands it to the command
 * picked by its "act" number, unless the app is in the foreground. onStartJob hands the work to a
 * MessageShowTask so the parsing and command run off the main thread. The task's onPostExecute
 * then reports the job finished without asking for a reschedule.
 */
package com.mt.app.spaces.services;

import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.notification.GCM.GCMCommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMJobService extends JobService {
    public static final String OLD_SENDER_ID = "YOUR_SENDER_ID";
    private static final String TAG = "FCMJobService";

    JobParameters mParams;

    @Override
    public boolean onStartJob(JobParameters params) {
        // In the foreground the job is dropped: returning false tells the dispatcher no work
        // remains.
        if (SpacesApp.getInstance() != null && SpacesApp.getInstance().isForeground()) {
            return false;
        }
        mParams = params;
        new MessageShowTask(params).execute();
        // true tells the dispatcher the job is still running; the task calls
        // jobFinished when done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not retried.
        return false;
    }

    private class MessageShowTask extends AsyncTask<Void,Void,Boolean>{
        private final JobParameters mParams;

        MessageShowTask(JobParameters params) {
            mParams = params;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Malformed JSON or a missing "act" field throws JSONException, so no command
                // runs; the task still returns true.
                JSONObject message = new JSONObject(mParams.getExtras().getString("text"));
                Integer act = message.getInt("act");
                // processGCM maps the act number to a command, and null means there is none for
                // it.
                GCMCommandInterface gcm = Commands.INSTANCE.processGCM(act);
                if (gcm != null) {
                    gcm.execute(message);
                }
            } catch (JSONException e) {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (mParams != null) {
                // The false argument asks the dispatcher not to reschedule this job.
                jobFinished(mParams, false);
            }
            super.onPostExecute(aBoolean);
        }
    }
}
