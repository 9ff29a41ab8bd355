/*
 * Stand-in for the ad-mediation SDK's banner view (not served by any registry, and ad services are
 * not rebuilt; see the README): once given the ads manager it shows a plain placeholder banner.
 */
package com.cleversolutions.ads.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cleversolutions.ads.AdsManager;

public class CASBannerView extends TextView {
    public CASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setManager(AdsManager manager) {
        setText("Реклама");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFC107);
    }
}
