// Stand-in for android-upload-service's UploadNotificationConfig (net.gotev.uploadservice),
// written for this project's callers. The stand-in shows no progress notification, so the
// default configuration holds nothing.
package net.gotev.uploadservice;

public class UploadNotificationConfig {
}
