/*
 * An ImageView that adds nothing; it only passes its context and XML attributes on.
 */
package com.talrevel.page.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    public ScaleImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
