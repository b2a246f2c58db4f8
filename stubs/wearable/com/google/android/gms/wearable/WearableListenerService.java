/*
 * Stand-in for Google Play services' WearableListenerService: while the service is created it
 * receives the data items put in this process, as the host would deliver them.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataClient.OnDataChangedListener {

    @Override
    public void onCreate() {
        super.onCreate();
        DataClient.listeners.add(this);
    }

    @Override
    public void onDestroy() {
        DataClient.listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
