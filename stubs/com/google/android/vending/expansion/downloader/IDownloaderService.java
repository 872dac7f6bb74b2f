// Stand-in for the Play APK-expansion downloader's IDownloaderService
// (com.google.android.vending.expansion.downloader), written for this project's callers: what a
// client can ask of the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * Registers the client's messenger; the service answers with its current download state.
     */
    void onClientUpdated(Messenger clientMessenger);
}
