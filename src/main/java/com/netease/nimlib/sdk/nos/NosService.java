package com.netease.nimlib.sdk.nos;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.nos.model.NosThumbParam;
import com.netease.nimlib.service.ServiceInterface;

import java.io.File;

/**
 * File transfers with the file server: upload a file for its URL, download a URL (or a thumbnail
 * of an image) to a path.
 */
@ServiceInterface
public interface NosService {
    /**
     * Uploads the file; the result is its URL. An empty extension is taken from the file name.
     */
    AbortableFuture<String> upload(File file, String extension);

    /**
     * Downloads the URL to the path; thumb, when set, asks for a thumbnail of the image.
     */
    AbortableFuture<Void> download(String url, NosThumbParam thumb, String path);
}
