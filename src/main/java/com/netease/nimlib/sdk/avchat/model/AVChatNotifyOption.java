package com.netease.nimlib.sdk.avchat.model;

import java.io.Serializable;

/**
 * \if ENGLISH
 * Notification field
 * \else
 * 通知字段
 * \endif
 *
 */
public class AVChatNotifyOption implements Serializable {

    /**
     * \if ENGLISH
     * Whether to send the offline notification
     * \else
     * 是否发送离线通知
     * \endif

     */
    public boolean apnsInuse;

    /**
     * \if ENGLISH
     * Badge field
     * \else
     * 角标字段
     * \endif

     */
    public boolean apnsBadge;

    /**
     * \if ENGLISH
     * Nickname prefix
     * All offline push contents would be prefixed with the nickname when true
     * \else
     * 昵称前缀
     * 消息离线推送内容是否携带昵称，如果为true，将拼接为nick:msg
     * \endif

     */
    public boolean apnsWithPrefix;

    /**
     * \if ENGLISH
     * Offline push content (notification content)
     * When the field is available, apnsContent would replace apnsWithPrefix
     * \else
     * 离线推送内容（通知的内容）
     * 如果设定这个字段，会覆盖apnsWithPrefix的设置
     * \endif

     */
    public String apnsContent;

    /**
     * \if ENGLISH
     * Additional offline push field (forwarded to the client during offline notification and not included in the notification content)
     * \else
     * 离线推送附加字段（离线通知时转发给客户端, 没有放到推送内容里面)
     * \endif

     */
    public String apnsPayload;

    /**
     * \if ENGLISH
     * Customized ringtone field
     * \else
     * 自定义铃声字段
     * \endif

     */
    public String pushSound;

    /**
     * \if ENGLISH
     * Additional content fields
     * \else
     * 附加字段（会和通知一起转发给客户端, 不会放到通知内容里)
     * \endif

     */
    public String extendMessage;

    /**
     * \if ENGLISH
     * Constructor of the optional notification field class
     * \else
     * 可选通知字段构造函数
     * \endif
     */
    public AVChatNotifyOption() {
        // By default the offline notification, the badge and the nickname prefix are all on.
        apnsInuse = true;
        apnsBadge = true;
        apnsWithPrefix = true;
        // The string fields start null, meaning unset. While apnsContent stays null the
        // apnsWithPrefix choice applies, since a set apnsContent overrides it. The fields are
        // public, so callers change them after construction.
        apnsContent = null;
        apnsPayload = null;
        pushSound = null;
        extendMessage = null;
    }
}
