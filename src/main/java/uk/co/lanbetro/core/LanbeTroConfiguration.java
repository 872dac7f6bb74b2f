package uk.co.lanbetro.core;

/**
 * Build-time configuration of the app.
 */
public class LanbeTroConfiguration {

    /**
     * The Play licensing public key of the publisher account. No key is held here, so the
     * licence check of the expansion-file downloader refuses and a download ends unlicensed.
     */
    public static final String BASE64_PUBLIC_KEY = "";
}
