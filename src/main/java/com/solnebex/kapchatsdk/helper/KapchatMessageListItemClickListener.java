/*
 * Turns raw touches on a RecyclerView into row callbacks. A GestureDetector sorts each event: the
 * interceptor reports a tap, and the detector's onLongPress reports a long press. Both pass the
 * child view under the finger and its adapter position. Touches are only watched, never consumed,
 * so rows and scrolling behave as before.
 */
package com.solnebex.kapchatsdk.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.interfaces.MessageListItemClickListner;

/**
 * Turns taps and long presses on the rows of a RecyclerView into onClick and onLongClick calls
 * with the row's view and position.
 */
public class KapchatMessageListItemClickListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final MessageListItemClickListner clickListener;

    public KapchatMessageListItemClickListener(Context context, final RecyclerView recyclerView, final MessageListItemClickListner clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report a tap's ACTION_UP as
                // handled, and onInterceptTouchEvent takes that as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a row
                    // being removed, and the listener receives it as is.
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false leaves every gesture with the RecyclerView and its rows, so onTouchEvent
        // here is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
