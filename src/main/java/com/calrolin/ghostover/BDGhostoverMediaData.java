/*
 * Holds one media entry of a gomap, read from its JSON object: frame size, expected MD5 sum and
 * content URL. validateMediaData checks an entry before one is built. The constructor leaves the
 * unique filename null, and the caller sets it afterwards; it then names the downloaded file.
 */
package com.calrolin.ghostover;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
class BDGhostoverMediaData {

    private int frameWidth;
    private int frameHeight;
    private String md5Sum;
    private String contentUrl;
    private String uniqueMediaFilename;

    // An entry that lacks a key is no media to download
    BDGhostoverMediaData(JSONObject srcData) throws JSONException {
        super();
        frameWidth = srcData.getInt("frame_width");
        frameHeight = srcData.getInt("frame_height");
        md5Sum = srcData.getString("md5sum");
        contentUrl = srcData.getString("content_url");
    }

    static boolean validateMediaData(JSONObject jsonData) {
        try {
            jsonData.getInt("frame_width");
            jsonData.getInt("frame_height");
            jsonData.getString("md5sum");
            String url = jsonData.getString("content_url");
            if (url.toLowerCase().startsWith("https") || url.toLowerCase().startsWith("http")) {
                return true;
            }
            return false;
        } catch (JSONException ex) {
            return false;
        }
    }

    String getContentUrl() {
        return contentUrl;
    }

    int getFrameHeight() {
        return frameHeight;
    }

    int getFrameWidth() {
        return frameWidth;
    }

    String getMd5Sum() {
        return md5Sum;
    }

    String getUniqueMediaFilename() {
        return uniqueMediaFilename;
    }

    void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    void setMd5Sum(String md5Sum) {
        this.md5Sum = md5Sum;
    }

    void setUniqueMediaFilename(String uniqueMediaFilename) {
        this.uniqueMediaFilename = uniqueMediaFilename;
    }
}
