// Stand-in for android-upload-service's UploadService (net.gotev.uploadservice), written for this
// project's callers: only the namespace setting, which the app sets at start-up. The stand-in's
// uploads run on their own threads, so nothing else here is needed.
package net.gotev.uploadservice;

public final class UploadService {
    public static String NAMESPACE = "net.gotev";

    private UploadService() {
    }
}
