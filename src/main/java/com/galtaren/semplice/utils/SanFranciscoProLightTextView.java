/*
 * A text view that swaps its typeface for the light font at
 * Constants.SAN_FRANCISCO_PRO_FONT_LIGHT. Every constructor ends in init, so views built in code
 * and views inflated from XML both get the font.
 */
package com.galtaren.semplice.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * San Francisco Pro Light Typeface Text View
 */

public class SanFranciscoProLightTextView extends AppCompatTextView {

    public SanFranciscoProLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SanFranciscoProLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SanFranciscoProLightTextView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Loads the font file anew for each instance; a missing asset makes construction fail.
     */
    private void init(AttributeSet attrs) {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), Constants.SAN_FRANCISCO_PRO_FONT_LIGHT);
        setTypeface(tf);
    }
}
