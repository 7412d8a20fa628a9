/*
 * ItemTouchHelper callback that allows only leftward swipes and no dragging. It paints a colored
 * background and a delete icon in the space the item uncovers, and hands each completed swipe to
 * an OnSwipedCallback. The icon and its intrinsic size are read once in the constructor and reused
 * on every draw frame, and LoadingMoreViewHolder rows cannot be swiped.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.R;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

	private OnSwipedCallback onSwipedCallback;
	private final Drawable deleteIcon;
	private final int intrinsicWidth;
	private final int intrinsicHeight;
	private final ColorDrawable background;
	private final int backgroundColor;

	public SwipeToDeleteCallback(Context context) {
		// No drag directions, swipe left only.
		super(0, ItemTouchHelper.LEFT);
		deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_delete);
		// The cached intrinsic size sets the icon's drawn size, whatever the item's size.
		this.intrinsicWidth = this.deleteIcon.getIntrinsicWidth();
		this.intrinsicHeight = this.deleteIcon.getIntrinsicHeight();
		this.background = new ColorDrawable();
		this.backgroundColor = Color.parseColor("#f44336");
	}

	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

		// Returning 0 removes every swipe direction for the loading row, so onSwiped never sees
		// it.
		if (viewHolder instanceof LoadingMoreViewHolder) {
			return 0;
		}

		return super.getSwipeDirs(recyclerView, viewHolder);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

		// Never accepts a move; with no drag directions, no drag starts anyway.
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

		// Without a callback the swipe is only logged; the owner must call setOnSwipedCallback to
		// act on it.
		if(onSwipedCallback != null)
			onSwipedCallback.onDeleted(viewHolder);
		else
			DebugUtil.log("Notice!!! You have no on swiped actions passed.");
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

		View itemView = viewHolder.itemView;
		int itemHeight = itemView.getBottom() - itemView.getTop();

		this.background.setColor(this.backgroundColor);
		// dX is negative while swiping left, so the rectangle runs from right plus dX to the right
		// edge, e.g. right 1080 and dX -200 colors 880 to 1080.
		this.background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
		this.background.draw(c);

		// The icon is centered vertically, and the same gap is its inset from the right edge, e.g.
		// item height 100 and icon 48 give 26 above, below and to the right.
		int deleteIconTop = itemView.getTop() + (itemHeight - this.intrinsicHeight) / 2;
		int deleteIconMargin = (itemHeight - this.intrinsicHeight) / 2;
		int deleteIconLeft = itemView.getRight() - deleteIconMargin - this.intrinsicWidth;
		int deleteIconRight = itemView.getRight() - deleteIconMargin;
		int deleteIconBottom = deleteIconTop + this.intrinsicHeight;

		this.deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
		this.deleteIcon.draw(c);

		// The superclass moves the item view by dX after the background and icon are painted.
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	public void setOnSwipedCallback(OnSwipedCallback onSwipedCallback) {

		this.onSwipedCallback = onSwipedCallback;
	}

	public interface OnSwipedCallback {
		void onDeleted(RecyclerView.ViewHolder viewHolder);
	}
}
