/*
 * Compresses a chosen video, checks the resulting file and uploads it to Cloudinary with a
 * supplied signature, reporting the work as a stream of UploadInfo items. processVideoAndUpload
 * chains compression, a fallback to the original file, the file checks and then uploadVideo on the
 * io scheduler. uploadVideo wraps the blocking upload call and turns its progress callbacks into
 * UPLOADING items, ending with a COMPLETED or FAILED item tagged with the signature's public id.
 */
package com.pellevik.android.webservice.upload;

import android.net.Uri;

import com.cloudinary.Cloudinary;
import com.cloudinary.ProgressCallback;
import com.pellevik.android.common.VideoProcessor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UploadService {
    private static final String UPLOAD_ERROR = "Unable to upload media to server, please check your internet connection.";
    private static final String FILE_NOT_FOUND = "File not found.";
    private static final String VIDEO_TOO_LARGE = "Your video file is too large to upload.";
    /**
     * The latest progress item in each 100 ms window is passed on and the others are dropped.
     */
    private static final long UPLOAD_PROGRESS_PERIOD = 100L;
    /**
     * This value is compared with File.length(), so it is in bytes. A larger file ends the stream
     * before any upload starts.
     */
    private static final long VIDEO_SIZE_LIMIT = 10983040L;

    private final Cloudinary cloudinary;
    private final VideoProcessor videoProcessor;

    @Inject
    UploadService(Map<String, String> cloudinaryConfig, VideoProcessor videoProcessor) {
        // One Cloudinary client is built from the injected config and reused for every upload.
        this.cloudinary = new Cloudinary(cloudinaryConfig);
        this.videoProcessor = videoProcessor;
    }

    public Observable<UploadInfo> processVideoAndUpload(Uri selectedVideo, final CloudinarySignature cloudinarySignature) {
        return videoProcessor.compress(selectedVideo.getPath())
                .onErrorResumeNext(new Func1<Throwable, Observable<String>>() {
                    @Override
                    public Observable<String> call(Throwable throwable) {
                        return Observable.just(selectedVideo.getPath());
                    }
                })
                .flatMap(new Func1<String, Observable<UploadInfo>>() {
                    @Override
                    public Observable<UploadInfo> call(String filePath) {
                        final File videoFile = new File(filePath);

                        // A missing or oversized file ends the stream with an error. Upload
                        // failures differ: they arrive as a FAILED item.
                        if (!videoFile.exists()) {
                            return Observable.error(new RuntimeException(FILE_NOT_FOUND));
                        } else if (videoFile.length() > VIDEO_SIZE_LIMIT) {
                            return Observable.error(new RuntimeException(VIDEO_TOO_LARGE));
                        }

                        // subscribeOn here applies only to the inner upload stream, moving the
                        // blocking call onto the io scheduler.
                        return uploadVideo(videoFile, cloudinarySignature)
                                .sample(UPLOAD_PROGRESS_PERIOD, TimeUnit.MILLISECONDS) // For throttling
                                .subscribeOn(Schedulers.io());
                    }
                });
    }

    private Observable<UploadInfo> uploadVideo(final File videoFile, final CloudinarySignature signature) {
        // BUFFER backpressure queues every progress item when downstream is slower than the
        // callbacks.
        return Observable.<UploadInfo>create(new Action1<Emitter<UploadInfo>>() {
            @Override public void call(Emitter<UploadInfo> uploadInfoEmitter) {
                // The signed fields are copied unchanged from the signature, and resource_type
                // marks the file as a video.
                Map target = new HashMap();
                target.put("resource_type", "video");
                target.put("signature", signature.signature);
                target.put("timestamp", signature.timestamp);
                target.put("public_id", signature.publicId);
                target.put("api_key", signature.apiKey);

                try {
                    // upload returns only after the transfer ends, so the COMPLETED item is
                    // emitted after the progress items.
                    cloudinary.uploader().upload(videoFile, target, new ProgressCallback() {
                        @Override
                        public void onProgress(long l, long l1) {
                            UploadInfo uploadInfo = new UploadInfo();
                            uploadInfo.publicId = signature.publicId;
                            // Progress is l divided by l1; for example, l 2500000 and l1 10000000
                            // give 0.25.
                            uploadInfo.progress = (double) l / l1;
                            uploadInfo.status = UploadStatus.UPLOADING;
                            uploadInfoEmitter.onNext(uploadInfo);
                        }
                    });

                    UploadInfo uploadInfo = new UploadInfo();
                    uploadInfo.publicId = signature.publicId;
                    uploadInfo.progress = 1D;
                    uploadInfo.status = UploadStatus.COMPLETED;
                    uploadInfo.url = videoStreamingURL(uploadInfo.publicId);
                    uploadInfo.thumbnailUrl = videoThumbnailURL(uploadInfo.publicId);
                    uploadInfoEmitter.onNext(uploadInfo);
                    uploadInfoEmitter.onCompleted();
                } catch (IOException e) {
                    UploadInfo uploadInfo = new UploadInfo();
                    uploadInfo.publicId = signature.publicId;
                    uploadInfo.status = UploadStatus.FAILED;
                    uploadInfo.message = UPLOAD_ERROR;
                    uploadInfoEmitter.onNext(uploadInfo);
                    uploadInfoEmitter.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Builds the streaming URL from the public id under a fixed cloud path with an .m4v extension.
     */
    private String videoStreamingURL(String publicId) {
        return String.format("https://res.cloudinary.com/example-cloud/video/upload/%s.m4v", publicId);
    }

    /**
     * Uses the same path as the streaming URL but with a .jpg extension.
     */
    private String videoThumbnailURL(String publicId) {
        return String.format("https://res.cloudinary.com/example-cloud/video/upload/%s.jpg", publicId);
    }
}
