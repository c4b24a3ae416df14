package com.weldavo.instazoom;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link colour with no underline and the normal weight; clicks do nothing here.
 */
public class NonUnderlinedClickableSpan extends ClickableSpan {

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
    	// linkColor comes from the text view, so its setLinkTextColor decides the colour.
    	ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
