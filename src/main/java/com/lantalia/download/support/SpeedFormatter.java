/*
 * Turns a bytes-per-second rate into a localized string in MB, KB or bytes, using 1000-based units
 * and at most two fraction digits.
 */
package com.lantalia.download.support;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import fb.videocgggft.downloader.video.R;

import java.text.DecimalFormat;

public abstract class SpeedFormatter {

    @SuppressLint("StringFormatInvalid")
    public static String formatSpeed(@NonNull Context context, long speedInBytes) {
        // A negative rate yields an empty string.
        if (speedInBytes < 0)
            return "";

        double speedInKBytes = speedInBytes / 1000d;
        double speedInMBytes = speedInKBytes / 1000d;

        DecimalFormat format = new DecimalFormat("0.##");

        // Example: 1,234,567 bytes gives 1.234567 MB, formatted as "1.23". A rate of 999 bytes
        // fails both checks and uses the plain bytes string.
        if (speedInMBytes >= 1d)
            return context.getString(R.string.download_speed_mb, format.format(speedInMBytes));
        else if (speedInKBytes >= 1d)
            return context.getString(R.string.download_speed_kb, format.format(speedInKBytes));
        else
            return context.getString(R.string.download_speed_bytes, speedInBytes);
    }

}
