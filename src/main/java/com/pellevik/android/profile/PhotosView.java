/*
 * Lays out one row of up to three photo tiles: one large tile beside two small tiles stacked on
 * top of each other, with the sides swapped between even and odd rows. Tile sizes are computed
 * once from the screen width and kept in static fields shared by all instances. Each instance
 * creates three SimpleDraweeViews tagged with their index. setPosts then repositions them, loads
 * each post's photo URL, and hides tiles that have no post or no photo. A tap opens the detail
 * screen for the post at the tapped tile's index.
 */
package com.pellevik.android.profile;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.webservice.NewsFeedPost;

import java.util.ArrayList;
import java.util.List;

public class PhotosView extends RelativeLayout implements View.OnClickListener {

    private static int padding;
    private static int bigWidth;
    private static int bigHeight;
    private static int smallWidth;
    private static int smallHeight;
    private List<SimpleDraweeView> imageButtons;
    private List<NewsFeedPost> posts;

    public PhotosView(Context context) {
        super(context);

        // padding equal to 0 means the sizes have not been computed yet. For example, with a
        // 1080px screen and padding 15, smallWidth = (int)((1080 - 45) / 3) - 15 = 330,
        // smallHeight = floor(330 * 0.75) = 247, bigWidth = 675 and bigHeight = 509.
        if (padding == 0) {
            padding = ScreenUtil.dotsToPixels(5);
            smallWidth = (int) ((ScreenUtil.getWidth() - ( 3 * padding)) / 3.0f) - padding;
            smallHeight = (int) Math.floor((float) smallWidth * 0.75f);
            bigWidth = 2 * smallWidth + padding;
            bigHeight = 2 * smallHeight + padding;
        }
        setMinimumHeight(bigHeight + padding);
        // A width of -1 is MATCH_PARENT; the height fits one large tile plus a padding gap.
        setLayoutParams(new MarginLayoutParams(-1, bigHeight + padding));
        imageButtons = new ArrayList<SimpleDraweeView>(3);
        for (int i = 0; i < 3; i++) {
            SimpleDraweeView tempView = new SimpleDraweeView(getContext());

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(300)
                    .build();
            tempView.setHierarchy(hierarchy);

            LayoutParams params = new LayoutParams(smallWidth, smallHeight);
            tempView.setLayoutParams(params);
            tempView.setPadding(0, 0, 0, 0);
            tempView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tempView.setBackgroundColor(Color.WHITE);
            tempView.setOnClickListener(this);
            tempView.setFocusable(false);
            // The tag stores the tile's index, 0 to 2, and onClick uses it to choose the post.
            tempView.setTag(new Integer(imageButtons.size()));
            imageButtons.add(tempView);
            addView(tempView);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Integer) {
            int j = ((Integer) view.getTag()).intValue();
            // The last row can hold fewer than three posts, so taps on tiles beyond the list are
            // ignored.
            if (j < posts.size()) {
                NewsFeedDetailFragment.show(posts.get(j));
            }
        }
    }

    public void setPosts(List<NewsFeedPost> posts, boolean evenRow) {
        this.posts = posts;

        // In an even row, tile 0 is large on the left and tiles 1 and 2 are stacked on the right.
        // With the example sizes above, the small tiles start at 675 + 45 = 720px.
        if (evenRow) {
            RelativeLayout.LayoutParams lp = (LayoutParams) imageButtons.get(0).getLayoutParams();
            lp.leftMargin = 2 * padding;
            lp.topMargin = 0;
            lp.width = bigWidth;
            lp.height = bigHeight;
            lp = (LayoutParams) imageButtons.get(1).getLayoutParams();
            lp.leftMargin = bigWidth + 3 * padding;
            lp.topMargin = 0;
            lp.width = smallWidth;
            lp.height = smallHeight;
            lp = (LayoutParams) imageButtons.get(2).getLayoutParams();
            lp.leftMargin = bigWidth + 3 * padding;
            lp.topMargin = padding + smallHeight;
            lp.width = smallWidth;
            lp.height = smallHeight;
        } else {
            // In an odd row, tiles 0 and 1 are stacked on the left and tile 2 is large on the
            // right, so post order reads down the small tiles first.
            RelativeLayout.LayoutParams lp = (LayoutParams) imageButtons.get(0).getLayoutParams();
            lp.leftMargin = 2 * padding;
            lp.topMargin = 0;
            lp.width = smallWidth;
            lp.height = smallHeight;
            lp = (LayoutParams) imageButtons.get(1).getLayoutParams();
            lp.leftMargin = 2 * padding;
            lp.topMargin = smallHeight + padding;
            lp.width = smallWidth;
            lp.height = smallHeight;
            lp = (LayoutParams) imageButtons.get(2).getLayoutParams();
            lp.leftMargin = smallWidth + 3 * padding;
            lp.topMargin = 0;
            lp.width = bigWidth;
            lp.height = bigHeight;
        }
        for (int i = 0; i < 3; i++) {
            ImageView iv = imageButtons.get(i);
            if (i >= this.posts.size() || (this.posts.get(i)).photoUrl == null) {
                iv.setVisibility(View.GONE);
                // The image is cleared as well as hidden, so a recycled row does not keep a photo
                // from its previous posts.
                iv.setImageURI(null);
            } else {
                iv.setVisibility(View.VISIBLE);
                iv.setImageURI(Uri.parse((this.posts.get(i)).photoUrl));
            }
        }
    }

}
