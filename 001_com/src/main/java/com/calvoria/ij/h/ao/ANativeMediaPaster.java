/*
 * Declares load, visibility, volume, destroy and lifecycle hooks for a native media paster ad,
 * including configuration change; every body is empty and no state is kept.
 */
package com.calvoria.ij.h.ao;

import android.content.res.Configuration;

@SuppressWarnings("unused")
public class ANativeMediaPaster {

    public void loadAd() {

    }

    public void setVisible(boolean visible) {

    }

    public void destroy() {

    }

    public void setVolumeOn(boolean on) {

    }

    public void onResume() {

    }

    public void onStop() {

    }

    public void onConfigurationChanged(Configuration newConfig) {

    }
}
