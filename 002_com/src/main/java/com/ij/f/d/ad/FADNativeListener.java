/*
 * Receives native ad load outcomes: the list of loaded ads, a no-ad error, or an error tied to one
 * ad.
 */
package com.ij.f.d.ad;

import java.util.List;

public interface FADNativeListener {

    public void onADLoaded(List<FADNativeDataRef> ref);

    public void onNoAD(FADError error);

    public void onADError(FADNativeDataRef ref, FADError error);
}
