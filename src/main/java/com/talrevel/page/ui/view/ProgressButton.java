package com.talrevel.page.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.talrevel.page.newyear.R;

/**
 * A button that fills with a progress from 0 to 100 and names its state: 0 asks to download,
 * 100 offers to set the wallpaper, anything between shows the percentage.
 */
public class ProgressButton extends Button {

    private final Paint progressPaint = new Paint();
    private int progress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.argb(96, 0, 150, 136));
        setProgress(0);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progress <= 0) {
            setText(R.string.wallpaper_download);
        } else if (progress >= 100) {
            setText(R.string.wallpaper_set);
        } else {
            setText(getContext().getString(R.string.wallpaper_progress, progress));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        super.onDraw(canvas);
    }
}
