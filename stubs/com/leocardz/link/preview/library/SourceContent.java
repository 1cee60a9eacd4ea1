/*
 * Stand-in for leocardz's com.leocardz.link.preview.library.SourceContent (Android Link Preview, not served):
 * the preview of one link as read by TextCrawler. Strings are never null ("" when absent).
 */
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {
    private String url = "";
    private String title = "";
    private String description = "";
    private final List<String> images = new ArrayList<>();

    /** The link as it was asked for. */
    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title == null ? "" : title.trim();
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description == null ? "" : description.trim();
    }

    /** Absolute image addresses, the page's preferred preview image first. */
    public List<String> getImages() {
        return images;
    }

    void addImage(String image) {
        if (image != null && !image.isEmpty() && !images.contains(image)) {
            images.add(image);
        }
    }
}
