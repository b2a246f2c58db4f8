/*
 * Stand-in for Huawei's install-referrer client (HMS, a device service, not served here): the
 * details a connected service would give, which this device never has.
 */
package com.huawei.hms.ads.installreferrer.api;

public abstract class ReferrerDetails {
    public abstract String getInstallReferrer();

    public abstract long getReferrerClickTimestampSeconds();

    public abstract long getInstallBeginTimestampSeconds();
}
