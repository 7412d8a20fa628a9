/*
 * A Fresco image view that resizes itself to the shape of each image it loads. setImageURI builds
 * each controller with one shared listener, and that listener sets the view's aspect ratio from
 * the width and height of both intermediate and final images. With one dimension fixed by the
 * layout, the other then follows the image.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class WrapContentDraweeView extends SimpleDraweeView {
  public WrapContentDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
    super(context, hierarchy);
  }

  public WrapContentDraweeView(Context context) {
    super(context);
  }

  public WrapContentDraweeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WrapContentDraweeView(
      Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public WrapContentDraweeView(
      Context context,
      AttributeSet attrs,
      int defStyle,
      int defStyleForTasks) {
    super(context, attrs, defStyle, defStyleForTasks);
  }

  /**
   * Passing the old controller lets Fresco reuse it, and attaching the listener on every build
   * keeps the resizing for each new URI.
   */
  @Override
  public void setImageURI(Uri uri, Object callerContext) {
    DraweeController controller =
        ((PipelineDraweeControllerBuilder) getControllerBuilder())
            .setControllerListener(listener)
            .setCallerContext(callerContext)
            .setUri(uri)
            .setOldController(getController())
            .build();
    setController(controller);
  }

  /**
   * Handles intermediate images too, so a progressive load already has the right shape before the
   * final image arrives.
   */
  private final ControllerListener<ImageInfo> listener =
      new BaseControllerListener<ImageInfo>() {
        @Override
        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
          updateViewSize(imageInfo);
        }

        @Override
        public void onFinalImageSet(
            String id,
            ImageInfo imageInfo,
            Animatable animatable) {
          updateViewSize(imageInfo);
        }
      };

  /**
   * A missing ImageInfo leaves the ratio unchanged. Otherwise the ratio is width over height, so
   * an 800x600 image gives 1.333 and a 300-pixel-wide view becomes 225 pixels tall.
   */
  void updateViewSize(ImageInfo imageInfo) {
    if (null != imageInfo) {
      setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
    }
  }
}
