/*
 * Stand-in for the ad network mediator, an outside ad service that is not rebuilt here: it shows
 * no ads. It only keeps the activity, so that a call asking to finish after the ad still does.
 */
package com.fungamesandapps.admediator;

import android.app.Activity;

import java.io.IOException;

public class AdMediator {

    private Activity activity;

    public void initAdNetworks(String appId, Activity activity) throws IOException {
        this.activity = activity;
    }

    public void showInterstitial(boolean finishActivityAfterAd) {
        if (finishActivityAfterAd)
            activity.finish();
    }
}
