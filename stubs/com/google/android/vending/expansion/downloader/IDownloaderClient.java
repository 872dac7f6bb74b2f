// Stand-in for the Play APK-expansion downloader's IDownloaderClient
// (com.google.android.vending.expansion.downloader), written for this project's callers: what a
// client of the download service is told, and the download states it can be told of.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_PAUSED_WIFI_DISABLED = 10;
    int STATE_PAUSED_NEED_WIFI = 11;
    int STATE_PAUSED_ROAMING = 12;
    int STATE_PAUSED_NETWORK_SETUP_FAILURE = 13;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 14;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED_SDCARD_FULL = 17;
    int STATE_FAILED_CANCELED = 18;
    int STATE_FAILED = 19;

    /**
     * The client's stub has connected to the service; messenger reaches the service.
     */
    void onServiceConnected(Messenger messenger);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
