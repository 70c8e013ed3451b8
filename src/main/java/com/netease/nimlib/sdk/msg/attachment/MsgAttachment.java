package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

/**
 * The attachment of a message, stored and sent as JSON.
 */
public interface MsgAttachment extends Serializable {
    /**
     * The attachment as JSON; send is true for the form that goes to the server.
     */
    String toJson(boolean send);
}
