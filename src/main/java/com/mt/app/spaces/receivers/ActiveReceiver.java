/*
 * Keeps a bound background push service connected only while the app is active, the device is
 * online and a user is signed in. onReceive updates a static active flag from connectivity and
 * app-activity broadcasts, then either starts the connection or schedules a stop. When online, the
 * stop runs after five seconds on a Timer thread. When offline, it runs at once on the app's
 * handler. All state is static and shared by every receiver instance, and LOCK guards the service
 * reference and timer.
 */
package com.mt.app.spaces.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.services.GCMService;

import java.util.Timer;
import java.util.TimerTask;

public class ActiveReceiver
    extends BroadcastReceiver
{
    private static final String TAG = "ActiveReceiver";
    private static final Object LOCK = new Object();

    private static GCMService mService;

    private static boolean mActive = false;
    private static Timer mTimer;
    /**
     * Binding is asynchronous, so on connect it checks the active flag and sign-in again and
     * connects only if both still hold.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if ( !(service instanceof GCMService.GCMServiceBinder) ) return;
            synchronized (LOCK) {
            mService = ((GCMService.GCMServiceBinder)service).getService();
            if ( mActive &&  AppAccountManager.getInstance().isAuth() ){
                mService.connect();
            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            synchronized (LOCK) {
                mService = null;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ||
             WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction()) ){
            // Any connectivity change counts as activity; whether the network is really up is
            // checked below through isOnline.
            mActive = true;
        } else if ( "com.mt.app.spaces.BECAME_ACTIVE".equals(intent.getAction()) ){
            mActive = true;
        } else if ( "com.mt.app.spaces.BECAME_INACTIVE".equals(intent.getAction()) ){
            mActive = false;
        }

        boolean isOnline = SpacesApp.getInstance().isOnline();
        if ( isOnline && mActive && AppAccountManager.getInstance().isAuth() ){
            start(context);
        } else {
            synchronized (LOCK)
            {
                // Cancelling first means a repeated inactive broadcast restarts the five-second
                // window instead of adding a second timer.
                if (mTimer != null) mTimer.cancel();
                if ( isOnline ) {
                    // stop the service after a short grace period
                    mTimer = new Timer();
                    mTimer.schedule(new StopTimerTask(), 5000L);
                } else {
                    mTimer = null;
                    SpacesApp.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stop();
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels any pending stop, then either reuses the bound service or binds a new one, in which
     * case the connect happens in onServiceConnected.
     */
    private void start(Context context)
    {
        synchronized (LOCK) {
        if ( mTimer != null ) mTimer.cancel();
        mTimer = null;

        if ( mService != null ) {
            mService.connect();
        } else {
            Intent serviceIntent = new Intent(context, GCMService.class);
            serviceIntent.setAction("com.mt.spaces.ACTION_START");
            SpacesApp.getInstance().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        }

        OnlineStatusDetector.start();
    }

    /**
     * Unbinds and clears the reference only while one is held, so repeated calls unbind once, but
     * OnlineStatusDetector.stop runs on every call.
     */
    private static void stop()
    {
        synchronized (LOCK) {
            if ( mService != null ){
                SpacesApp.getInstance().unbindService(mConnection);
                mService = null;
            }
        }

        OnlineStatusDetector.stop();
    }

    /**
     * Runs on the Timer's own thread, which is why stop() takes LOCK before touching the shared
     * state.
     */
    private static class StopTimerTask
        extends TimerTask
    {

        @Override
        public void run()
        {
            stop();
        }
    }
}
