/*
 * Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt here): an empty view
 * that can stand in layouts; no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "banner ad requested, none loads");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
