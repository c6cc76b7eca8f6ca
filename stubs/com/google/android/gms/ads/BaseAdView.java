// Stand-in for the mobile ads SDK's banner view: a plain, empty view that loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class BaseAdView extends View {
    public BaseAdView(Context context) {
        super(context);
    }

    /**
     * Ignores the id, which the SDK's view stores for loading ads.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // no ad is shown, so the banner takes no room
        setMeasuredDimension(0, 0);
    }
}
