/*
 * Hands out one lazily created RatingPrompt and clears its stored result on every fetch.
 */
package com.lantalia.download.support;

import android.content.Context;

public abstract class RatingPromptHolder {

    private static RatingPrompt instance = null;

    public static RatingPrompt getRatingPrompt(Context context) {
        // The context matters only on the first call, when the instance is built.
        if (instance == null)
            instance = new RatingPrompt(context);

        instance.setLastResult(false);

        return instance;
    }

}
