package uk.co.lanbetro.core.xapk;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import uk.co.lanbetro.core.LanbeTroConfiguration;

/**
 * Download service for expansion files; it supplies the licensing public key, salt and alarm
 * receiver to the downloader library.
 */
public class GooglePlayDownloaderService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    @Override
    public String getPublicKey() {
        return LanbeTroConfiguration.BASE64_PUBLIC_KEY;
    }
    // You should also modify this salt
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public byte[] getSALT() {
        // The salt is shared by every instance through the public static array.
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library starts this receiver by class name to resume the download.
        return GooglePlayAlarmReceiver.class.getName();
    }

}
