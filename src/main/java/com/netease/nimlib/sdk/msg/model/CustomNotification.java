/*
 * A plain serializable holder of a custom notification: its target (sessionId and sessionType),
 * sender and time, content, delivery flag, and optional push text, push payload, push config and
 * anti-spam option. The app fills it through setters and sends it with
 * MsgService.sendCustomNotification, and received ones reach
 * MsgServiceObserver.observeCustomNotification.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;
import java.util.Map;

/**
 * A notification an app sends to an account or a team; the SDK neither stores nor shows it.
 */
public class CustomNotification implements Serializable {
    private String sessionId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private long time;
    private String content;
    private boolean sendToOnlineUserOnly = true;
    /**
     * apnsText, pushPayload, config and antiSpamOption all stay null until set; nothing in this
     * class supplies defaults for them.
     */
    private String apnsText;
    /**
     * The setter keeps the caller's map itself, so later changes to that map show through
     * getPushPayload.
     */
    private Map<String, Object> pushPayload;
    private CustomNotificationConfig config;
    private NIMAntiSpamOption antiSpamOption;

    /**
     * The receiving account, or the team's id.
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * True (the default) drops the notification for receivers that are offline.
     */
    public boolean isSendToOnlineUserOnly() {
        return sendToOnlineUserOnly;
    }

    /**
     * Must be set to false for a notification to reach receivers that are offline.
     */
    public void setSendToOnlineUserOnly(boolean sendToOnlineUserOnly) {
        this.sendToOnlineUserOnly = sendToOnlineUserOnly;
    }

    public String getApnsText() {
        return apnsText;
    }

    public void setApnsText(String apnsText) {
        this.apnsText = apnsText;
    }

    public Map<String, Object> getPushPayload() {
        return pushPayload;
    }

    public void setPushPayload(Map<String, Object> pushPayload) {
        this.pushPayload = pushPayload;
    }

    public CustomNotificationConfig getConfig() {
        return config;
    }

    public void setConfig(CustomNotificationConfig config) {
        this.config = config;
    }

    public NIMAntiSpamOption getNIMAntiSpamOption() {
        return antiSpamOption;
    }

    public void setNIMAntiSpamOption(NIMAntiSpamOption antiSpamOption) {
        this.antiSpamOption = antiSpamOption;
    }
}
