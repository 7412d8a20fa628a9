/*
 * Fragment that shows one drawable resource in an ImageView. create stores the resource id and the
 * scale type in the arguments bundle, and onCreateView reads them back to build the view. The
 * click listener lives in a field rather than in the bundle.
 */
package com.pellevik.android.common;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageFragment extends Fragment {

  public static final String ARG_RESOURCE_ID = "resource_id";
  public static final String ARG_SCALE_TYPE = "scale_type";
  /**
   * Kept outside the arguments, so it is not restored when the system recreates the fragment; it
   * must be set again in that case.
   */
  private View.OnClickListener imageClickListener;

  public static ImageFragment create(int id){
    return ImageFragment.create(id, ImageView.ScaleType.CENTER_CROP);
  }

  public static ImageFragment create(int id, ImageView.ScaleType scaleType) {
    ImageFragment fragment = new ImageFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ARG_RESOURCE_ID, id);
    // The enum's constant name is stored, and getScaleType maps it back with valueOf.
    bundle.putString(ARG_SCALE_TYPE, scaleType.toString());
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  private ImageView.ScaleType getScaleType(){
    return ImageView.ScaleType.valueOf(getArguments().getString(ARG_SCALE_TYPE));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ImageView imageView = new ImageView(getActivity());
    imageView.setScaleType(getScaleType());
    imageView.setImageResource(getArguments().getInt(ARG_RESOURCE_ID));
    if(imageClickListener != null) {
      imageView.setOnClickListener(imageClickListener);
    }
    return imageView;
  }

  /**
   * onCreateView reads the listener only once, so a call made after the view exists has no effect
   * on it.
   */
  public void setImageOnClickListener(View.OnClickListener onClickListener) {
    this.imageClickListener = onClickListener;
  }

}
