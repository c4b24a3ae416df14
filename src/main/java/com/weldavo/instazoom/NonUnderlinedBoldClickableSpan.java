/*
 * Clickable text span drawn in the paint's link color, in bold and without underline. Its click
 * handler does nothing.
 */
package com.weldavo.instazoom;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NonUnderlinedBoldClickableSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
    	ds.setColor(ds.linkColor);
    	ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
        ds.setUnderlineText(false);
    }
}
