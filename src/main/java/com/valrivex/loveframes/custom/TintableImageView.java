/*
 * An AppCompatImageView subclass with no added behaviour. It has both the context-only and the XML
 * constructor, so it can be made from code or inflated from a layout.
 */
package com.valrivex.loveframes.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The camera and editor screens' icon buttons; their tint comes from the layout's app:tint. */
public class TintableImageView extends AppCompatImageView {

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
