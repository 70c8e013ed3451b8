package com.netease.nimlib.sdk;

public class ServerAddresses {
    public String defaultLink;
    /**
     * The file server that uploads go to, "host:port".
     */
    public String nosUpload;
    /**
     * The file server that file URLs point at, "host:port".
     */
    public String nosDownload;
    public String nosAccess;
    public String publicKey;
    public String lbs;
    /**
     * Only test has an explicit default. The string fields stay null until assigned.
     */
    public boolean test = false;
}
