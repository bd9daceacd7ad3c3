/*
 * Shows a clear icon at the right end only while the box holds text, and empties the box when a
 * touch is released over that icon; the icon's presence is the state both methods share.
 */
package com.lantalia.fbvideodownloader.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit box with a clear mark at its end while it holds text; a tap on the mark empties it.
 */
public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Also runs for the setText("") below, so clearing the box removes the icon again.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setCompoundDrawablesWithIntrinsicBounds(0, 0,
                text.length() > 0 ? android.R.drawable.ic_menu_close_clear_cancel : 0, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, which is null while the box is empty.
        Rect clear = getCompoundDrawables()[2] == null ? null : getCompoundDrawables()[2].getBounds();
        // The hit area runs from the icon's left edge to the view's right end; e.g. width 400,
        // right padding 16, icon 48 gives x ≥ 336. Only the up event clears.
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clear.width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
