/*
 * Public fields: enable starts true and content starts null, so by default the spam check runs on
 * the message's own content.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * Whether the server checks the content for spam, and the text it checks in its place.
 */
public class NIMAntiSpamOption implements Serializable {
    public boolean enable = true;

    public String content;
}
