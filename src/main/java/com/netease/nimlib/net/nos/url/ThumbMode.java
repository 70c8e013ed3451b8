/*
 * The thumbnail modes; NosUrlHelper sends each name lower-cased as the mode value.
 */
package com.netease.nimlib.net.nos.url;

/**
 * How the file server makes a thumbnail (see NosThumbParam.ThumbType).
 */
public enum ThumbMode {
    Internal,
    External,
    Crop
}
