// Stand-in for android-upload-service's UploadStatusDelegate (net.gotev.uploadservice), written for
// this project's callers: told on the main thread how an upload ends.
package net.gotev.uploadservice;

public interface UploadStatusDelegate {
    void onProgress(UploadInfo uploadInfo);

    void onError(UploadInfo uploadInfo, Exception exception);

    void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(UploadInfo uploadInfo);
}
