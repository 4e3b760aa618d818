/*
 * Button that always draws its text in the bold font loaded from the app's assets at the path in
 * Constants, whichever constructor inflates or creates it. Each instance loads its own Typeface
 * through Typeface.createFromAsset.
 */
package com.galtaren.semplice.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * San Francisco Pro Bold Typeface Button
 */

public class SanFranciscoProBoldButton extends AppCompatButton {

    public SanFranciscoProBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SanFranciscoProBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SanFranciscoProBoldButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // The attrs argument is not read. If the asset is missing, createFromAsset throws and the
        // button can't be created.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), Constants.SAN_FRANCISCO_PRO_FONT_BOLD);
        setTypeface(tf);
    }
}
