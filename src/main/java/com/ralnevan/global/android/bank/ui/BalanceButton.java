/*
 * Abstract ImageButton base in which subclasses supply sizing, refreshing and the current bitmap
 * through three abstract methods, while the three constructors only pass through to the matching
 * ImageButton ones.
 */
package com.ralnevan.global.android.bank.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Base class for a custom balance button.
 */
@PublicAPI
public abstract class BalanceButton extends ImageButton {

    public BalanceButton(Context context) {
        super(context);
    }

    public BalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void initialize(final int bankWidth, final int bankHeight);

    public abstract void update();

    public abstract Bitmap getImage();

}
