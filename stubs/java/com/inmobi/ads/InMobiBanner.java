// Stand-in for the InMobi banner view: once loaded it shows a plain box labelled "Ad", hidden while paused and removed on destroy.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InMobiBanner extends FrameLayout {

    private TextView box;
    private boolean paused;
    private boolean destroyed;

    public InMobiBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load() {
        if (destroyed || box != null) {
            return;
        }
        box = new TextView(getContext());
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.BLACK);
        box.setBackgroundColor(Color.LTGRAY);
        box.setVisibility(paused ? INVISIBLE : VISIBLE);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void pause() {
        paused = true;
        if (box != null) {
            box.setVisibility(INVISIBLE);
        }
    }

    public void resume() {
        paused = false;
        if (box != null) {
            box.setVisibility(VISIBLE);
        }
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        box = null;
    }
}
