package com.netease.nimlib.sdk;

public class ServerAddresses {
    public String defaultLink;
    public String nosUpload;
    public String nosDownload;
    public String nosAccess;
    public String publicKey;
    public String lbs;
    /**
     * Only test has an explicit default. The string fields stay null until assigned.
     */
    public boolean test = false;
}
