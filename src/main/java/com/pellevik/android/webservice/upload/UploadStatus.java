/*
 * Upload states held in UploadInfo.status; UploadService sets only UPLOADING, COMPLETED and
 * FAILED.
 */
package com.pellevik.android.webservice.upload;

public enum UploadStatus {
    READING,
    REGISTERING,
    UPLOADING,
    PROCESSING,
    COMPLETED,
    FAILED,
    RETRYING,
}
