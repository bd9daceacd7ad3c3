/*
 * On any button of the dialog it is attached to, shows an interstitial ad unless the owner's
 * permission checker reports that the activity can rate.
 */
package com.lantalia.d.adapter;

import android.content.DialogInterface;

import com.lantalia.download.support.InterstitialAds;

class NetworkDialogListener implements DialogInterface.OnClickListener {
    final DownloadsAdapter owner;

    NetworkDialogListener(DownloadsAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!owner.permissionChecker.canRate(owner.activity)) {
            InterstitialAds.showInterstitial(owner.activity);
        }
    }
}
