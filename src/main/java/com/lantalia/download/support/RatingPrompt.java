/*
 * Wraps a RatingPrompter and keeps the result of the last launch check.
 */
package com.lantalia.download.support;

import android.app.Activity;
import android.content.Context;

import com.lantalia.rating.RatingPrompter;

public class RatingPrompt {

    private RatingPrompter ratingChecker;


    private boolean lastResult = false;

    public RatingPrompt(Context context) {
    }


    /**
     * Builds a fresh prompter on every call, replacing the one canRate reuses, and stores its
     * launch result.
     */
    public boolean requestRating(Activity activity) {
        ratingChecker = new RatingPrompter();
        lastResult = ratingChecker.onAppLaunched(activity);
        return lastResult;
    }

    public void setLastResult(boolean lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * Reuses the prompter from requestRating if one exists, and otherwise creates one lazily.
     */
    public boolean canRate(Activity activity) {
        if (ratingChecker == null) {
            ratingChecker = new RatingPrompter();
        }
        return ratingChecker.onEventLogged(activity);
    }
    
    
}
