/*
 * Stand-in for Huawei's install-referrer client (HMS, a device service, not served here), which
 * Branch asks when it is present: there is no Huawei AppGallery on this device, so the service is
 * unavailable.
 */
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
