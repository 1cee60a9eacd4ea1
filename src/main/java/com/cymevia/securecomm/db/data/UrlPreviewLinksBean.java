/*
 * Holds one link preview. The constructor fixes all four strings, and afterwards they are only
 * read, with no checks for null or format.
 */
package com.cymevia.securecomm.db.data;

/**
 * One row of the UrlPreviewLinks table: a link with the title, description and image found on
 * its page.
 */
public class UrlPreviewLinksBean {
    private String urlLink;
    private String urlTitle;
    private String urlDescription;
    private String imageUrl;

    public UrlPreviewLinksBean(String urlLink, String urlTitle, String urlDescription, String imageUrl) {
        this.urlLink = urlLink;
        this.urlTitle = urlTitle;
        this.urlDescription = urlDescription;
        this.imageUrl = imageUrl;
    }

    public String getUrlLink() {
        return urlLink;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // Every field is quoted, so an empty title prints as '' and a null one as 'null'.
        return "UrlPreviewLinksBean{" +
                "urlLink='" + urlLink + '\'' +
                ", urlTitle='" + urlTitle + '\'' +
                ", urlDescription='" + urlDescription + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
