/*
 * A mutable record of one transfer as NosServiceObserver delivers it: the direction, local path
 * and URL, size, extension, MD5 and status. All are set through setters and stay null or 0 until
 * then.
 */
package com.netease.nimlib.sdk.nos.model;

import com.netease.nimlib.sdk.nos.constant.NosTransferStatus;

/**
 * A file upload or download and its status, as the transfer observers get it.
 */
public class NosTransferInfo {
    public enum TransferType {
        UPLOAD,
        DOWNLOAD
    }

    private TransferType transferType;
    private String path;
    private String url;
    private long size;
    private String extension;
    private String md5;
    private NosTransferStatus status;

    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        this.transferType = transferType;
    }

    /**
     * The local file.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The server-side address, which an upload produces and a download reads from.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The MD5 of the local file, as hex.
     */
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * For an upload, NosService.upload takes an empty extension from the file name.
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public NosTransferStatus getStatus() {
        return status;
    }

    public void setStatus(NosTransferStatus status) {
        this.status = status;
    }
}
