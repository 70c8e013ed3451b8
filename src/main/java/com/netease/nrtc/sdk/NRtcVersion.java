/*
 * A plain mutable record of version and build fields, which are public so the caller reads them
 * directly once they are filled.
 */
package com.netease.nrtc.sdk;

/**
 * SDK version and build information, filled by NRtc.version().
 */
public class NRtcVersion {
    public int versionCode;
    public String versionName;
    public String buildRevision;
    public String buildDate;
    public String buildType;
    public String buildHost;
    public String serverEnv;
    public String buildBranch;
}
