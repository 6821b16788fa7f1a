/*
 * Builds one permission row by inflating item_permission into itself and copying the XML
 * android:text value into its label. The owning screen then sets the tick's visibility and wires
 * the row's button to its own request code.
 */
package com.zentelin.island.dynamicbar.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentelin.island.dynamicbar.R;

/**
 * One permission row: its label (android:text), a tick shown once the permission holds, and a
 * button that asks for it.
 */
public class PermissionItem extends LinearLayout {

    public PermissionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_permission, this);
        // Only android:text is asked for, so index 0 below is that attribute. The array is
        // recycled once the label is set.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.permission_label)).setText(a.getText(0));
        a.recycle();
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setCheckImage(int visibility) {
        findViewById(R.id.permission_check).setVisibility(visibility);
    }

    public void setButtonClick(Runnable action) {
        findViewById(R.id.permission_button).setOnClickListener(v -> action.run());
    }
}
