/*
 * Stand-in for leocardz's com.leocardz.link.preview.library.LinkPreviewCallback (Android Link Preview, not
 * served). Both methods are called on the main thread by TextCrawler.
 */
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {
    /** Called before the page is fetched. */
    void onPre();

    /**
     * Called with the preview once the fetch has ended.
     *
     * @param isNull true when the page could not be fetched or gave neither a title nor a description
     */
    void onPos(SourceContent sourceContent, boolean isNull);
}
