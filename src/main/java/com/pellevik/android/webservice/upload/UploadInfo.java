/*
 * Mutable progress report that UploadService emits for each upload event.
 */
package com.pellevik.android.webservice.upload;

public class UploadInfo {
    public String publicId;
    public UploadStatus status;
    public double progress;
    public String url;
    public String thumbnailUrl;
    public String message;
}
