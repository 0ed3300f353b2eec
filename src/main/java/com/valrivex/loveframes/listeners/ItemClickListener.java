/*
 * Callback for a click on a list item, given its view and position.
 */
package com.valrivex.loveframes.listeners;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
