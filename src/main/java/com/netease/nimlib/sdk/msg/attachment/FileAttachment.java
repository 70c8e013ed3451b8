/*
 * Holds a message file's local path, size, MD5, URL and extension, and writes them as JSON through
 * toJson; the send flag decides whether the local path goes in.
 */
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file of an image, audio, video or file message: the local file and, once uploaded, its URL.
 */
public class FileAttachment implements MsgAttachment {
    private String path;
    /**
     * 0 until setSize is called.
     */
    private long size;
    private String md5;
    private String url;
    private String extension;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The file name extension without the dot, e.g. "jpg".
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * The JSON keys are path, size, md5, url and ext; the local path is left out of the form that
     * is sent.
     */
    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            if (!send) {
                // putOpt skips a null value, so an unset field is left out of the JSON rather than
                // written as null.
                json.putOpt("path", path);
            }
            // Always written, as 0 when it was never set.
            json.put("size", size);
            json.putOpt("md5", md5);
            json.putOpt("url", url);
            json.putOpt("ext", extension);
        } catch (JSONException e) {
            // only finite numbers and strings are put
        }
        // For a fresh instance every field but size is null, so the result is {"size":0} whichever
        // form is asked for.
        return json.toString();
    }
}
