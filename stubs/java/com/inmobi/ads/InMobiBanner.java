// Stand-in for the InMobi banner view: like the AdMob stand-in, once loaded it shows a plain box labelled "Ad", shown while paused and removed on destroy.
package com.inmobi.ads;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.AdView;

public class InMobiBanner extends AdView {

    public InMobiBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load() {
        loadAd(null);
    }
}
