// Stands in for AppIntro's SliderPage: the title, description, image and background colour resource of one slide.
package com.github.paolorotolo.appintro.model;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

public class SliderPage {

    private String title;
    private String description;
    private int imageDrawable;
    private int bgColor;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(@DrawableRes int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Annotated as a colour resource here, while AppIntro's SliderPage takes a colour int.
     */
    public void setBgColor(@ColorRes int bgColor) {
        this.bgColor = bgColor;
    }
}
