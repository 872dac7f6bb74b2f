// Stand-in for android-upload-service's UploadInfo (net.gotev.uploadservice), written for this
// project's callers: which upload a status callback is about.
package net.gotev.uploadservice;

public class UploadInfo {
    private final String uploadId;

    UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
