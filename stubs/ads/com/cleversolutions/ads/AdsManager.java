/*
 * Stand-in for the ad-mediation SDK's ads manager (not served by any registry, and ad services are
 * not rebuilt; see the README). It fetches nothing: a loaded interstitial is a plain placeholder
 * screen that reports shown, one click and closed to the callback. The SDK's names are obfuscated,
 * so the app calls f (load), i (loaded?) and d (show).
 */
package com.cleversolutions.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdsManager {
    private boolean interstitialLoaded;

    public void f() {
        interstitialLoaded = true;
    }

    public boolean i() {
        return interstitialLoaded;
    }

    public void d(Activity activity, AdCallback callback) {
        if (!interstitialLoaded) return;
        interstitialLoaded = false;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView ad = new TextView(activity);
        ad.setText("Реклама");
        ad.setTextSize(32);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(0xFFFFC107);
        ad.setGravity(Gravity.CENTER);
        ad.setPadding(48, 96, 48, 96);
        boolean[] clicked = {false};
        ad.setOnClickListener(v -> {
            if (callback != null && !clicked[0]) callback.onClicked();
            clicked[0] = true;
        });
        Button close = new Button(activity);
        close.setText("X");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(ad);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            if (callback != null) callback.onClosed();
        });
        dialog.show();
        if (callback != null) callback.onShown();
    }
}
