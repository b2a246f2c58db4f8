/*
 * Stand-in for Google Play services' Wearable data layer: a binary blob (an image) carried in a
 * DataMap.
 */
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    byte[] data() {
        return data;
    }
}
