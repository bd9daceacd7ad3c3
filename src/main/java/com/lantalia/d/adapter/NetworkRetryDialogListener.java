/*
 * Handles a dialog click the same way as NetworkDialogListener: the which argument is ignored, and
 * an interstitial is shown only when canRate returns false for the owner's activity.
 */
package com.lantalia.d.adapter;

import android.content.DialogInterface;

import com.lantalia.download.support.InterstitialAds;

class NetworkRetryDialogListener implements DialogInterface.OnClickListener {
  final DownloadsAdapter owner;

  NetworkRetryDialogListener(DownloadsAdapter owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (!owner.permissionChecker.canRate(owner.activity)) {
      InterstitialAds.showInterstitial(owner.activity);
    }
  }
}
