// Stand-in for android-upload-service's ServerResponse (net.gotev.uploadservice), written for this
// project's callers: the HTTP status and body the server answered an upload with.
package net.gotev.uploadservice;

import java.nio.charset.Charset;

public class ServerResponse {
    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return new String(body, Charset.forName("UTF-8"));
    }
}
