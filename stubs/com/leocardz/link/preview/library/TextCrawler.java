/*
 * Stand-in for leocardz's com.leocardz.link.preview.library.TextCrawler (Android Link Preview, not served). A
 * working replacement written on jsoup: makePreview fetches the page on a background thread and reads the
 * Open Graph title, description and image, falling back to <title>, the description meta tag and the page's
 * <img> elements. onPre() and onPos() are called on the main thread; onPos is always called, with isNull set
 * when nothing could be read.
 */
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextCrawler {
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_IMAGES = 10;
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TextCrawler");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        runOnMain(callback::onPre);
        EXECUTOR.execute(() -> {
            final SourceContent content = crawl(url);
            final boolean isNull = content.getTitle().isEmpty() && content.getDescription().isEmpty()
                    && content.getImages().isEmpty();
            runOnMain(() -> callback.onPos(content, isNull));
        });
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private static SourceContent crawl(String url) {
        SourceContent content = new SourceContent();
        content.setUrl(url);
        if (url == null || url.trim().isEmpty()) {
            return content;
        }
        String address = url.trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        try {
            Document document = Jsoup.connect(address)
                    .userAgent(USER_AGENT)
                    .timeout(TIMEOUT_MS)
                    .followRedirects(true)
                    .get();
            read(document, content);
        } catch (UnsupportedMimeTypeException e) {
            // A link straight to an image is its own preview image.
            if (e.getMimeType() != null && e.getMimeType().startsWith("image/")) {
                content.addImage(address);
            }
        } catch (Exception e) {
            // Unreachable or unreadable page: the empty content is reported as null.
        }
        return content;
    }

    private static void read(Document document, SourceContent content) {
        String title = metaContent(document, "og:title");
        if (title.isEmpty()) {
            title = metaContent(document, "twitter:title");
        }
        if (title.isEmpty()) {
            title = document.title();
        }
        content.setTitle(title);

        String description = metaContent(document, "og:description");
        if (description.isEmpty()) {
            description = metaContent(document, "description");
        }
        if (description.isEmpty()) {
            description = metaContent(document, "twitter:description");
        }
        content.setDescription(description);

        content.addImage(absoluteMetaUrl(document, "og:image"));
        content.addImage(absoluteMetaUrl(document, "og:image:url"));
        content.addImage(absoluteMetaUrl(document, "twitter:image"));
        Element imageLink = document.selectFirst("link[rel=image_src][href]");
        if (imageLink != null) {
            content.addImage(imageLink.absUrl("href"));
        }
        for (Element img : document.select("img[src]")) {
            if (content.getImages().size() >= MAX_IMAGES) {
                break;
            }
            content.addImage(img.absUrl("src"));
        }
    }

    /** The content of a meta tag named by property= or name=, or "". */
    private static String metaContent(Document document, String key) {
        Element meta = document.selectFirst("meta[property=" + key + "][content]");
        if (meta == null) {
            meta = document.selectFirst("meta[name=" + key + "][content]");
        }
        return meta == null ? "" : meta.attr("content").trim();
    }

    private static String absoluteMetaUrl(Document document, String key) {
        Element meta = document.selectFirst("meta[property=" + key + "][content]");
        if (meta == null) {
            meta = document.selectFirst("meta[name=" + key + "][content]");
        }
        return meta == null ? "" : meta.absUrl("content");
    }
}
