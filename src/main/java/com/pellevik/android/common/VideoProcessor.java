/*
 * Contract for video compression: compress takes a path and emits strings through an Observable.
 */
package com.pellevik.android.common;

import rx.Observable;

public interface VideoProcessor {
  void init();
  Observable<String> compress(String path);
}
