/*
 * Tap and long-press callbacks carrying the row view and adapter position.
 */
package com.solnebex.kapchatsdk.interfaces;

import android.view.View;

public interface MessageListItemClickListner {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
