/*
 * Registered through MsgService.registerCustomAttachmentParser; it turns JSON back into the app's
 * attachment class.
 */
package com.netease.nimlib.sdk.msg.attachment;

/**
 * Turns the stored or received JSON of an attachment back into the attachment.
 */
public interface MsgAttachmentParser {
    MsgAttachment parse(String attach);
}
