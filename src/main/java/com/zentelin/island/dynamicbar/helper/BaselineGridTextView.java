package com.zentelin.island.dynamicbar.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose line height is rounded up to a multiple of the 4dp baseline grid.
 */
public class BaselineGridTextView extends AppCompatTextView {

    public BaselineGridTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float grid = 4 * getResources().getDisplayMetrics().density;
        int fontHeight = getPaint().getFontMetricsInt(null);
        int lineHeight = (int) (Math.ceil(fontHeight / grid) * grid);
        setLineSpacing(lineHeight - fontHeight, 1f);
    }
}
