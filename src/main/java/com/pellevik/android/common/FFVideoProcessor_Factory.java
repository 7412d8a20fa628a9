/*
 * Dagger factory that builds a new FFVideoProcessor on each get, pulling a Context and an FFmpeg
 * from its providers at that moment.
 */
package com.pellevik.android.common;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FFVideoProcessor_Factory implements Factory<FFVideoProcessor> {
  private final Provider<Context> contextProvider;
  private final Provider<FFmpeg> ffmpegProvider;

  public FFVideoProcessor_Factory(
      Provider<Context> contextProvider, Provider<FFmpeg> ffmpegProvider) {
    this.contextProvider = contextProvider;
    this.ffmpegProvider = ffmpegProvider;
  }

  @Override
  public FFVideoProcessor get() {
    // Nothing is cached, so each call yields a fresh instance whose support flag is false until
    // its own init succeeds.
    return new FFVideoProcessor(contextProvider.get(), ffmpegProvider.get());
  }

  public static Factory<FFVideoProcessor> create(
      Provider<Context> contextProvider, Provider<FFmpeg> ffmpegProvider) {
    return new FFVideoProcessor_Factory(contextProvider, ffmpegProvider);
  }
}
