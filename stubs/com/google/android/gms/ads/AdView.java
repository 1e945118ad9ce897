/*
 * Stand-in for Google Mobile Ads: a blank banner of the height of its size, which reports itself loaded a moment after it is asked to load, on
 * the main thread, as an answer from the network would come. Plain, no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdSize adSize;

    private String adUnitId;

    private AdListener adListener;

    private boolean loading;

    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            loading = false;
            if (adListener != null)
                adListener.onAdLoaded();
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                adSize == null ? 0 : Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        handler.post(loaded);
    }

    public void pause() {
        handler.removeCallbacks(loaded);
    }

    public void resume() {
        if (loading)
            handler.post(loaded);
    }

    public void destroy() {
        loading = false;
        handler.removeCallbacks(loaded);
    }
}
