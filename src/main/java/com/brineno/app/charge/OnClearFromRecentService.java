package com.brineno.app.charge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Ends the session when the app's task is swiped away from the recent apps.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        G.sendEvent("exit", "");
        G.sessionActive = false;
        stopSelf();
    }
}
