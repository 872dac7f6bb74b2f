// Stand-in for the Play APK-expansion downloader's DownloadProgressInfo
// (com.google.android.vending.expansion.downloader), written for this project's callers: how many
// bytes of the expansion files have been downloaded. The stand-in service never downloads, so it
// never sends one.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallProgress;
}
