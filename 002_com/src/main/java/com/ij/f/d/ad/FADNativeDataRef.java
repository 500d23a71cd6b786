/*
 * Read access to one loaded native ad's content and action, plus hooks the host calls when the ad
 * view is clicked or exposed.
 */
package com.ij.f.d.ad;

import android.view.View;
import android.view.ViewGroup;

public interface FADNativeDataRef {

    public String getTitle();

    public String getDesc();

    public String getIconUrl();

    public String getImgUrl();

    public int getActionType();

    public String getActionUrl();

    String getCode();

    int getType();

    void onClicked(View view);

    void onExposured(ViewGroup viewGroup);
}
