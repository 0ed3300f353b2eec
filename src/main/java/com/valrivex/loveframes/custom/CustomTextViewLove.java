/*
 * A plain AppCompatTextView subclass that adds no behaviour of its own.
 */
package com.valrivex.loveframes.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The text view of the editor's tabs and save button. */
public class CustomTextViewLove extends AppCompatTextView {
    /**
     * Only the two-argument constructor exists, so the view can be inflated from layout XML but
     * not created from code with a context alone.
     */
    public CustomTextViewLove(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
