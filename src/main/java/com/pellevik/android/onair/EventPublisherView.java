/*
 * Hosts a publisher's video view inside an inflated layout that also holds a loading spinner and
 * an avatar, and shows or hides that video with a delay. attachPublisherView puts the publisher's
 * view into the container and detachPublisherView takes it out. Between those calls, showPublisher
 * and hidePublisher schedule their visibility changes ANIMATION_DELAY after the call.
 * hidePublisher also starts a fade of the same length. Each delayed step is a subscription kept in
 * one composite, and the composite is cleared when the view leaves the window, so no pending step
 * runs on a detached layout.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.opentok.android.Publisher;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EventPublisherView extends RelativeLayout {

  /**
   * Serves both as the wait before the delayed show or hide step and as the fade length, so in
   * hidePublisher the views turn GONE just as the 500 ms fade ends.
   */
  private static final long ANIMATION_DELAY = 500L;
  /**
   * Collects every pending delayed show or hide step so onDetachedFromWindow can cancel them
   * together.
   */
  private final CompositeSubscription compositeSubscription = new CompositeSubscription();

  private ViewGroup publisherView;
  private ProgressBar loadingSub;
  private View avatarView;

  public EventPublisherView(Context context) {
    super(context);
    init();
  }

  public EventPublisherView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public EventPublisherView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // clear unsubscribes the pending steps but leaves the composite usable, so a view that is
    // attached again can still schedule new ones.
    compositeSubscription.clear();
  }

  /**
   * The layout is inflated into this view, and the ids below must exist in it; a missing id leaves
   * its field null, and the show and hide methods would then throw.
   */
  private void init() {
    inflate(getContext(), R.layout.event_publisher_view, this);
    publisherView = (ViewGroup) findViewById(R.id.publisher_view);
    loadingSub = (ProgressBar) findViewById(R.id.publisher_loading_spinner);
    avatarView = findViewById(R.id.avatar);
  }

  public void showLoadingSpinner() {
    loadingSub.setVisibility(View.VISIBLE);
  }

  public void hideLoadingSpinner() {
    loadingSub.setVisibility(View.GONE);
  }

  public void showAvatar() {
    avatarView.setVisibility(View.VISIBLE);
  }

  public void hideAvatar() {
    avatarView.setVisibility(View.GONE);
  }

  public void showPublisher(final Publisher publisher) {
    if (publisher != null) {
      // A fade started by hidePublisher on the spinner or on this layout is cancelled here, so it
      // cannot keep dimming the view that is being shown.
      publisherView.clearAnimation();
      this.clearAnimation();
      // The empty observable completes once, 500 ms later. The wait runs on the computation
      // scheduler, and the completion is moved to the main thread because the action touches
      // views.
      Subscription subscription = Observable.empty().delay(ANIMATION_DELAY, TimeUnit.MILLISECONDS)
          .subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .toCompletable()
          .subscribe(new Action0() {
            @Override public void call() {
              // Restores full opacity in case an earlier fade or another caller left the container
              // transparent.
              publisherView.setAlpha(1.0f);
              publisherView.setVisibility(View.VISIBLE);
              loadingSub.setVisibility(View.VISIBLE);
              publisher.getView().setVisibility(View.VISIBLE);
            }
          }, new Action1<Throwable>() {
            @Override public void call(Throwable throwable) {
              DebugUtil.logError(throwable);
            }
          });
      compositeSubscription.add(subscription);
    }
  }

  public void hidePublisher(final Publisher publisher) {
    // A GONE publisher container means the publisher is already hidden, so repeated calls do not
    // restart the fade.
    if (publisher != null && publisherView.getVisibility() != View.GONE) {
      // Fades from fully opaque to fully transparent over the same 500 ms that the delayed step
      // below waits.
      AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
      alphaAnimation.setDuration(ANIMATION_DELAY);
      loadingSub.startAnimation(alphaAnimation);
      this.startAnimation(alphaAnimation);
      // After the fade, the container, spinner and publisher view become GONE, and the guard above
      // then treats the publisher as hidden.
      Subscription subscription = Observable.empty().delay(ANIMATION_DELAY, TimeUnit.MILLISECONDS)
          .subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .toCompletable()
          .subscribe(new Action0() {
            @Override public void call() {
              publisherView.setVisibility(View.GONE);
              loadingSub.setVisibility(View.GONE);
              publisher.getView().setVisibility(View.GONE);
            }
          }, new Action1<Throwable>() {
            @Override public void call(Throwable throwable) {
              DebugUtil.logError(throwable);
            }
          });
      compositeSubscription.add(subscription);
    }
  }

  public void attachPublisherView(Publisher publisher) {
    if (publisher != null) {
      // Removing the view first means a repeat call does not add the same view to this container
      // twice.
      publisherView.removeView(publisher.getView());
      // Asks the publisher to scale its video to fill the view before the view is added.
      publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
      publisherView.addView(publisher.getView());
    }
  }

  public void detachPublisherView(Publisher publisher) {
    if (publisher != null) {
      publisher.getView().setVisibility(View.GONE);
      publisherView.removeView(publisher.getView());
    }
    // The whole layout is hidden even when publisher is null.
    setVisibility(View.GONE);
  }
}
