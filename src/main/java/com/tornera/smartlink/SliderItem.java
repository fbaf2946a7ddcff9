package com.tornera.smartlink;

/** One slide of the home screen's image slider. */
public class SliderItem {
    private String title;
    private String imageUrl;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
