// Stand-in for the Play APK-expansion downloader's DownloaderServiceMarshaller
// (com.google.android.vending.expansion.downloader), written for this project's callers: turns the
// service's messenger into an IDownloaderService whose calls become messages to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class DownloaderServiceMarshaller {
    /** Message to the service: msg.replyTo is the client's messenger. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    private DownloaderServiceMarshaller() {
    }

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
