// Stand-in for the Play APK-expansion downloader's DownloaderService
// (com.google.android.vending.expansion.downloader.impl), written for this project's callers. The
// service checks the licence before any download; the licence stand-in always refuses, so the
// download ends in STATE_FAILED_UNLICENSED and no file is fetched. Clients that register through
// IDownloaderService.onClientUpdated are told the current state.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import trikita.log.Log;

public abstract class DownloaderService extends Service {
    /** No state yet: the licence has not been checked. */
    private static final int STATE_UNKNOWN = 0;

    private int state = STATE_UNKNOWN;
    private Messenger clientMessenger;

    private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                clientMessenger = msg.replyTo;
                checkLicence();
                sendStateToClient();
            }
        }
    });

    /** The app's base64 licensing public key. */
    public abstract String getPublicKey();

    /** The salt for obfuscating stored licence answers. */
    public abstract byte[] getSALT();

    /** The receiver that the retry alarm starts. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        sendStateToClient();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    private void checkLicence() {
        if (state != STATE_UNKNOWN) {
            return;
        }
        // This stub only checks the licence; it never fetches files and never calls getSALT or
        // getAlarmReceiverClassName, while the library's service downloads the expansion files
        // once licensed.
        new LicenseChecker(this, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void dontAllow(int reason) {
                Log.w("DownloaderService", "Licence refused (" + reason + "), expansion files not downloaded");
                state = IDownloaderClient.STATE_FAILED_UNLICENSED;
            }
        });
    }

    private void sendStateToClient() {
        if (clientMessenger == null || state == STATE_UNKNOWN) {
            return;
        }
        try {
            clientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
