/*
 * Holds one playable item: title, thumbnail, media url, whether it is live, a screen scale, a type
 * and two ids, all fixed at construction, plus optional request headers. SelectAdapter shows its
 * title.
 */
package com.gardavex.oxeplayer.oxe.bean;

import java.util.Map;

/**
 * One item of the player's list, built from the page's data.
 */
public class VideoInfoModel {
    private final String title;
    private final String thumb;
    private final String url;
    private final boolean live;
    private final int screenScale;
    private final String type;
    private final String vid;
    private final String uid;
    /**
     * The only field that can change after construction; it stays null until setHeaders is called.
     */
    private Map<String, String> headers;

    public VideoInfoModel(String title, String thumb, String url, boolean live, int screenScale, String type, String vid, String uid) {
        this.title = title;
        this.thumb = thumb;
        this.url = url;
        this.live = live;
        this.screenScale = screenScale;
        this.type = type;
        this.vid = vid;
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLive() {
        return live;
    }

    public String getVid() {
        return vid;
    }

    public String getUid() {
        return uid;
    }

    /** The HTTP headers the item's url is requested with, or null. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
