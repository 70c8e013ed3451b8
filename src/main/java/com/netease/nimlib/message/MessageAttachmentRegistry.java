/*
 * Shares two process-wide uuid sets and the attachment parser table. sendingUuids lets a message
 * that is stored as failed while its send is still running read as sending, and
 * MessageConverter.refreshRecent checks it. transferringUuids is filled and emptied by the
 * attachment downloader, and remove clears both sets once a send is settled. Parsers turns a
 * stored row's attach JSON back into an attachment for MessageDao.readMessages.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messages in flight, by uuid, and the attachment parsers, by message type.
 */
public final class MessageAttachmentRegistry {
    private static final MessageAttachmentRegistry INSTANCE = new MessageAttachmentRegistry();

    /**
     * The messages being sent: stored as failed, they read as sending until remove(uuid).
     */
    private final Set<String> sendingUuids = ConcurrentHashMap.newKeySet();

    /**
     * The messages whose attachment file is being uploaded or downloaded.
     */
    public final Set<String> transferringUuids = ConcurrentHashMap.newKeySet();

    /**
     * Lives as long as the singleton, so parsers registered through it hold for the whole process.
     */
    public final Parsers parsers = new Parsers();

    private MessageAttachmentRegistry() {
    }

    public static MessageAttachmentRegistry getInstance() {
        return INSTANCE;
    }

    public void markSending(String uuid) {
        sendingUuids.add(uuid);
    }

    public boolean isSending(String uuid) {
        return sendingUuids.contains(uuid);
    }

    /**
     * The message's send and transfer are over.
     */
    public void remove(String uuid) {
        // Both sets are concurrent, so the removals need no lock. Removing a uuid that is not
        // there does nothing.
        sendingUuids.remove(uuid);
        transferringUuids.remove(uuid);
    }

    /**
     * Image, audio, video and file messages carry a FileAttachment; other types get the parser the
     * app registers for them, or else the first attachment that a plugin parses.
     */
    public static final class Parsers {
        private final Map<Integer, MsgAttachmentParser> parsers = new ConcurrentHashMap<>();

        private Parsers() {
            // One shared parser serves all four file types. It reads path, size, md5, url and ext:
            // an absent string key becomes null, an absent size becomes 0, and malformed JSON
            // gives null.
            MsgAttachmentParser file = new MsgAttachmentParser() {
                @Override
                public MsgAttachment parse(String attach) {
                    try {
                        JSONObject json = new JSONObject(attach);
                        FileAttachment attachment = new FileAttachment();
                        attachment.setPath(json.optString("path", null));
                        attachment.setSize(json.optLong("size"));
                        attachment.setMd5(json.optString("md5", null));
                        attachment.setUrl(json.optString("url", null));
                        attachment.setExtension(json.optString("ext", null));
                        return attachment;
                    } catch (JSONException e) {
                        return null;
                    }
                }
            };
            for (MsgTypeEnum type : new MsgTypeEnum[]{MsgTypeEnum.image, MsgTypeEnum.audio, MsgTypeEnum.video, MsgTypeEnum.file}) {
                // Keys are the types' int values, the same numbers stored in msghistory.msgtype,
                // so readMessages can look a parser up with the raw column value.
                parsers.put(type.getValue(), file);
            }
        }

        public void register(int msgType, MsgAttachmentParser parser) {
            // A later registration replaces the earlier one, including the built-in parser for the
            // four file types.
            parsers.put(msgType, parser);
        }

        /**
         * The attachment of the JSON, or null when it is empty or neither a parser nor a plugin
         * serves the type.
         */
        public MsgAttachment parse(int msgType, String attach) {
            MsgAttachmentParser parser = parsers.get(msgType);
            // The empty check comes before any parser runs, so parsers never see null or empty
            // text.
            if (attach == null || attach.isEmpty()) {
                return null;
            }
            if (parser != null) {
                return parser.parse(attach);
            }
            try {
                JSONObject json = new JSONObject(attach);
                // Plugins are asked in the registry's order, and the first non-null result wins.
                // The JSON is parsed once and shared by all of them.
                for (SdkPlugin plugin : SdkPluginRegistry.getInstance().plugins) {
                    MsgAttachment attachment = plugin.parseAttachment(msgType, json);
                    if (attachment != null) {
                        return attachment;
                    }
                }
            } catch (JSONException e) {
                // not JSON: no plugin's attachment
            }
            return null;
        }
    }
}
