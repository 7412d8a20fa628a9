/*
 * Compresses video with an ffmpeg binary and exposes the result as an RxJava Observable that emits
 * the output file path. init must run first: its load callbacks set the shared
 * videoCompressionSupported flag. Until that flag is true, compress just emits the input path
 * unchanged. Each subscription to compress starts one ffmpeg run that writes an mp4 into the app's
 * external DCIM folder, reports through the subscriber, and attaches a teardown that kills running
 * ffmpeg processes.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.os.Environment;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class FFVideoProcessor implements VideoProcessor {

    /**
     * %1$s is the input path and %2$s the output path; the two commands differ in quality factor,
     * audio channels, audio bitrate and scaling.
     */
    private static final String COMPRESS_COMMAND_H265 = "-y -i %1$s -strict experimental -vcodec libx264 -preset ultrafast -crf 24 -acodec aac -ar 44100 -ac 2 -b:a 96k -filter:v scale=-1:360 %2$s";
    /**
     * The scale filter fixes the width at 360 and derives the height from the aspect ratio,
     * rounded down to an even number by trunc(ow/a/2)*2.
     */
    private static final String COMPRESS_COMMAND_H264 = "-y -i %1$s -strict experimental -vcodec libx264 -preset ultrafast -crf 26 -acodec aac -ar 44100 -ac 1 -b:a 90k -filter:v scale=360:trunc(ow/a/2)*2 %2$s";

    private Context context;
    private FFmpeg ffmpeg;

    /**
     * Set only from the load callbacks in init and read by compress to decide whether to run
     * ffmpeg at all.
     */
    private boolean videoCompressionSupported;

    @Inject
    public FFVideoProcessor(Context context, FFmpeg ffmpeg) {
        this.context = context;
        this.ffmpeg = ffmpeg;
        videoCompressionSupported = false;
    }

    @Override
    public void init() {
        try {
            // The flag changes only inside these callbacks, so a compress call made before
            // onSuccess runs returns the input path unchanged.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    videoCompressionSupported = false;
                }

                @Override
                public void onSuccess() {
                    videoCompressionSupported = true;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            videoCompressionSupported = false;
        }
    }

    @Override
    public Observable<String> compress(final String uri) {
        // The fallback is an Observable that emits the original uri and completes, so callers
        // handle both outcomes the same way.
        if (!videoCompressionSupported) return Observable.just(uri);

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // The current time in milliseconds names each output file, so separate runs write
                // to separate files.
                final String outUri = context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4";

                String command = String.format(COMPRESS_COMMAND_H264, uri, outUri);
                try {
                    // Arguments are split on single spaces, so the input and output paths must not
                    // contain spaces.
                    ffmpeg.execute(command.split(" "), new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(String message) {

                        }

                        @Override
                        public void onFailure(String message) {
                            // Every callback checks that the subscriber is still subscribed, so no
                            // events reach a subscriber that has gone away.
                            if (subscriber != null && !subscriber.isUnsubscribed()) {
                                subscriber.onError(new RuntimeException(message));
                            }
                        }

                        @Override
                        public void onSuccess(String message) {
                            if (subscriber != null && !subscriber.isUnsubscribed()) {
                                // Success only emits the output path; completion is signalled
                                // separately from onFinish.
                                subscriber.onNext(outUri);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (subscriber != null && !subscriber.isUnsubscribed()) {
                                subscriber.onCompleted();
                            }
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                    // FFmpeg runs one command at a time, so a second compress while one is busy
                    // fails here with this message.
                    if (subscriber != null && !subscriber.isUnsubscribed()) {
                        subscriber.onError(new RuntimeException("Another video is being uploaded, please try again later"));
                    }
                    // Returns before the teardown is attached, because this call started no
                    // process.
                    return;
                }

                // Tied to the subscription so that teardown can kill the running ffmpeg process
                // when the subscriber unsubscribes.
                subscriber.add(new Subscription() {

                    @Override
                    public void unsubscribe() {
                        if (subscriber != null) {
                            // This stops every running ffmpeg process, not only the one started by
                            // this subscription.
                            ffmpeg.killRunningProcesses();
                        }
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }
}
