/*
 * Stand-in for Google Play services' Wearable API entry point.
 */
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient dataClient = new DataClient();

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }
}
