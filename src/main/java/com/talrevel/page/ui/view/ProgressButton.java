package com.talrevel.page.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ProgressButton extends Button {
    public ProgressButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setProgress(int progress) { } // SKELETON
}
