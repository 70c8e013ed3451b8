/*
 * Builds and posts one status-bar notification for incoming chat messages, and clears it when the
 * user returns to a session that has a pending message. A lazily created instance registers a
 * screen-state receiver that keeps AppState's foreground flag current. showNotification first
 * decides whether to notify. It then adds the message to pendingMessages, which is keyed by
 * session, and to the running unread count, picks the title, content, ticker, icon, sound,
 * vibration and lights, and posts under the MESSAGE tag. cancelNotification removes that
 * notification and resets the count and the pending map, so the next message starts a fresh
 * summary.
 */
package com.netease.nimlib.notification;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nimlib.AppState;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.util.SqlEscaper;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageConverter;
import com.netease.nimlib.notification.compat.builder.NotificationBuilder;
import com.netease.nimlib.sdk.NimStrings;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.netease.nimlib.session.SessionSettings;
import com.netease.nimlib.team.TeamMemberCheck;
import com.netease.nimlib.team.TeamMemberProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理消息通知
 */
public final class MessageNotifier {

    /**
     * Start of the do-not-disturb window, written as hour*100+minute (22:30 is 2230); when it and
     * downTimeEnd are both 0, no quiet window is applied.
     */
    public int downTimeStart;

    /**
     * End of the do-not-disturb window in the same hour*100+minute form; it may be smaller than
     * downTimeStart for a window that crosses midnight.
     */
    public int downTimeEnd;

    /**
     * Sum of the messageNumber values since the last cancel; it is capped at 99 only when a single
     * session is pending.
     */
    private int unreadCount;// 未读消息总数
    /**
     * Whether the reflective badge call works on this device: null means not tried yet, true means
     * it worked, and false stops all further attempts.
     */
    private Boolean badgeSet;

    /**
     * Holds the app label until showNotification replaces it with the per-session title when only
     * one session is pending.
     */
    private String title;
    private String ticker;
    private String content;
    protected Context context;
    private Calendar calendar;
    private ComponentName launchComponent;
    protected NotificationManager notificationManager;

    /**
     * Elapsed-realtime of the last notification allowed to ring or vibrate; it drives the 1500 ms
     * rate limit.
     */
    protected long lastNotifyTime = 0;
    /**
     * The latest message per session key, so its size counts sessions rather than messages; it is
     * read and cleared from the receiver and cancel paths.
     */
    private Map<String, IMMessageImpl> pendingMessages = new ConcurrentHashMap<>();

    private static MessageNotifier instance;

    /**
     * Requires NimClient's context and config to be set, because both are read here.
     */
    private MessageNotifier() {
        this.context = NimClient.getContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.calendar = Calendar.getInstance();

        // Reacts to screen changes: a visible unlocked screen marks the app as foreground, and the
        // screen turning off marks it as background.
        BroadcastReceiver localReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { // 锁屏后解锁了
                    AppState.setInForeground(true);
                    String activeSession = AppState.getActiveSession();
                    // If the user is looking at a session that has a pending message, the whole
                    // summary notification is cleared, not just that session's part.
                    if (!TextUtils.isEmpty(activeSession) && pendingMessages.containsKey(activeSession)) {
                        cancelIfEnabled();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // The screen turning on while the lock screen still shows is ignored;
                    // ACTION_USER_PRESENT handles the later unlock.
                    boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
                    if (!inKeyguardRestrictedInputMode) { // 未锁定
                        AppState.setInForeground(true);
                        String activeSession = AppState.getActiveSession();
                        if (!TextUtils.isEmpty(activeSession) && pendingMessages.containsKey(activeSession)) {
                            cancelIfEnabled();
                        }
                    }
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // Once the app counts as background, the active-session check in
                    // showNotification sees an empty session, so every session can notify.
                    AppState.setInForeground(false);
                }
            }
        };
        // 默认系统应用处于前台状态
        AppState.setInForeground(true);

        IntentFilter local = new IntentFilter();
        local.addAction(Intent.ACTION_SCREEN_OFF);
        local.addAction(Intent.ACTION_SCREEN_ON);
        local.addAction(Intent.ACTION_USER_PRESENT);
        NimClient.getContext().registerReceiver(localReceiver, local);

        // Intents built from the notification open the configured entrance activity, or else the
        // package's launcher activity.
        StatusBarNotificationConfig config = NimClient.getConfig().statusBarNotificationConfig;
        if (config.notificationEntrance == null) {
            this.launchComponent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        } else {
            this.launchComponent = new ComponentName(context, config.notificationEntrance);
        }
    }

    /**
     * Created on first use and never replaced, so the receiver is registered only by that first
     * construction.
     */
    public static MessageNotifier getInstance() {
        if (instance == null) {
            instance = new MessageNotifier();
        }
        return instance;
    }

    /**
     * Falls back to an empty label when the package lookup fails.
     */
    private static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        String appName = "";
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (appInfo != null) {
            appName = (String) pm.getApplicationLabel(appInfo);
        }
        return appName;
    }

    /**
     * Uses the built-in string set when the app supplied none.
     */
    private static NimStrings getNimStrings() {
        if (NimClient.getConfig().nimStrings == null) {
            return NimStrings.DEFAULT;
        }
        return NimClient.getConfig().nimStrings;
    }

    /**
     * 若状态栏通知已配置则取消消息提醒
     */
    public static void cancelIfEnabled() {
        if (isStatusBarConfigured()) {
            getInstance().cancelNotification();
        }
    }

    /**
     * 若状态栏通知已配置则取消该ID的通知; MESSAGE also resets the unread count and pending sessions
     */
    public static void cancel(NotificationId id) {
        // Other notification ids are cancelled by tag with id 0, leaving the unread count and
        // pending sessions untouched.
        if (!isStatusBarConfigured()) {
            return;
        }
        if (id == NotificationId.MESSAGE) {
            getInstance().cancelNotification();
        } else {
            getInstance().notificationManager.cancel(id.tag, 0);
        }
    }

    /**
     * 状态栏通知是否已配置
     */
    public static boolean isStatusBarConfigured() {
        // Status-bar notifications count as enabled whenever a config object exists; its
        // individual flags are checked later.
        StatusBarNotificationConfig config = NimClient.getConfig().statusBarNotificationConfig;
        if (config != null) {
            return true;
        }
        return false;
    }

    /**
     * 显示消息在通知上
     */
    public synchronized void showNotification(IMMessageImpl message, String senderName, int messageNumber) {
        // 服务器是否推送指定提醒群成员
        boolean needNotify = false;
        // A forced push overrides every other check when its target list is null, empty, or
        // contains the current account.
        boolean memberNeedNotify = (message.getMemberPushOption() != null && message.getMemberPushOption().isForcePush() &&
            (message.getMemberPushOption().getForcePushList() == null || message.getMemberPushOption().getForcePushList().isEmpty() || message.getMemberPushOption().getForcePushList().contains(NimClient.getAccount())));

        if (memberNeedNotify) {
            needNotify = true;
        } else if (NimClient.getConfig() != null && NimClient.getConfig().messageNotifyEnabled) {
            // 是否允许提醒
            // 是否屏蔽提醒
            if (!(message.getSessionType() == SessionTypeEnum.Team &&
                TeamMemberCheck.isMuted(TeamMemberProvider.queryTeam(message.getSessionId())))) {
                // 当前页面是否需要显示通知、或者全局屏蔽通知
                String activeSession = !AppState.isInForeground() ? "" : AppState.getActiveSession();
                String sessionKey = MessageConverter.buildSessionKey(message.getSessionId(), message.getSessionType().getValue());
                // Skips the session the user is viewing, e.g. a P2P chat that is on screen, and
                // also skips everything when the active session is "all".
                boolean activeEnabled = !activeSession.equals(sessionKey) && !activeSession.equals("all");
                // 是否发送通知
                needNotify = activeEnabled && SessionSettings.shouldNotify(message.getSessionId());
            }
        }

        if (needNotify) {
            StatusBarNotificationConfig config = NimClient.getConfig().statusBarNotificationConfig;

            boolean quietMode = false;
            // The quiet window applies only when the config's downTimeToggle is on and at least
            // one of the window bounds is non-zero.
            if (NimClient.getConfig().statusBarNotificationConfig.downTimeToggle) {
                // 检查当前时间是否处于免打扰时段
                if (downTimeStart != 0 || downTimeEnd != 0) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Encodes the time like the bounds: 09:05 gives 905.
                    int curr = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
                    // Plain window, e.g. 1200 to 1400, matches when curr lies within it, both ends
                    // included.
                    if (downTimeStart <= downTimeEnd) {
                        quietMode = (curr >= downTimeStart && curr <= downTimeEnd);
                    } else {
                        // Window crossing midnight, e.g. 2200 to 700: both 2300 and 630 match,
                        // while 1200 does not.
                        quietMode = (curr >= downTimeStart || curr <= downTimeEnd);
                    }
                }
            }
            // 消息频繁程度，如果较为频繁则屏蔽震动和声音
            long now = SystemClock.elapsedRealtime();
            // The 1500 ms is measured from the last notification that was allowed to make noise.
            // For messages at 0, 1000 and 2000 ms, the one at 1000 is silent and does not move the
            // mark, so the one at 2000 rings.
            boolean frequentNotify = (now - lastNotifyTime) < 1500;
            if (!frequentNotify) {
                lastNotifyTime = now;
            }
            boolean ring = config.ring && !frequentNotify && !quietMode;
            boolean vibrate = config.vibrate && !frequentNotify && !quietMode;
            // The count grows even while quiet or rate-limited; only sound and vibration are held
            // back.
            this.unreadCount += messageNumber;

            // 准备数据：用户昵称
            String userName = senderName;
            UserInfoProvider infoProvider = NimClient.getConfig().userInfoProvider;
            String displayName = null;
            if (infoProvider != null) {
                displayName = infoProvider.getDisplayNameForMessageNotifier(message.getFromAccount(), message.getSessionId(), message.getSessionType());
            }
            // Name order: the provider's display name, then the team nickname for team sessions,
            // then senderName, then the sender's account id.
            if (!TextUtils.isEmpty(displayName)) {
                userName = displayName;
            }else {
                // 群里显示群昵称
                if(message.getSessionType() == SessionTypeEnum.Team){
                    TeamMember member = TeamMemberProvider.queryTeamMember(message.getSessionId(), message.getFromAccount());
                    if (member != null && !TextUtils.isEmpty(member.getTeamNick())) {
                        userName = member.getTeamNick();
                    }
                }
                if(TextUtils.isEmpty(userName)){
                    userName = senderName;
                }
                if(TextUtils.isEmpty(userName)) {
                    userName = message.getFromAccount();
                }
            }
            final String fromUser = userName;

            // When the manifest label is not a resource id, the label is read through the package
            // manager instead.
            if (context.getApplicationInfo().labelRes == 0) {
                this.title = getAppLabel(context);
            } else {
                this.title = context.getString(context.getApplicationInfo().labelRes);
            }
            this.content = "";

            // 组织好显示在通知栏上的内容
            this.pendingMessages.put(MessageConverter.buildSessionKey(message.getSessionId(), message.getSessionType().getValue()), message);
            String titleString;
            if (message.getSessionType() == SessionTypeEnum.P2P) {
                titleString = fromUser;
            } else if (message.getSessionType() == SessionTypeEnum.Team) {
                // 查询群名称
                String sessionId = message.getSessionId();
                // The session id is escaped before it is placed in the quoted SQL literal; if no
                // row is found, the session id itself becomes the title.
                String sql = "SELECT name from team where id='" + SqlEscaper.escape(sessionId) + "'";
                String teamName = null;
                Cursor cursor = DatabaseManager.getInstance().getDatabase().query(sql);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        teamName = cursor.getString(0);
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                if (teamName == null) {
                    teamName = message.getSessionId();
                }
                titleString = teamName;
            } else {
                titleString = title;
            }
            // With one pending session the notification describes that message; with several, it
            // only states how many sessions are waiting.
            if (this.pendingMessages.size() == 1) {
                // The capped value is written back, so with one session 99 plus 3 more stays 99.
                unreadCount = (unreadCount > 99 ? 99 : unreadCount);
                // titleOnlyShowAppName keeps the app label as the title and drops the session name
                // and count.
                if (!NimClient.getConfig().statusBarNotificationConfig.titleOnlyShowAppName) {
                    title = titleString;
                    // Adds the count only for more than one message, e.g. "Alice(3)".
                    if (unreadCount > 1) {
                        title += "(";
                        title += unreadCount;
                        title += ")";
                    }
                }
                if (config.hideContent) {
                    // 如果隐藏消息详情
                    this.content = getNimStrings().status_bar_hidden_message_content;
                } else {
                    // 设置标题和内容
                    String details = message.getPushContent();
                    // The message's own push content wins over the app customization and the
                    // built-in text.
                    if (!TextUtils.isEmpty(details)) {
                        // 用户自定义
                        this.content = details;
                    } else {
                        // 自定义内容，SDK内部写的内容
                        String notifyContent = null;
                        MessageNotifierCustomization contentCustomization = NimClient.getConfig().messageNotifierCustomization;
                        if (contentCustomization != null) {
                            notifyContent = contentCustomization.makeNotifyContent(fromUser, message);
                        }
                        if (!TextUtils.isEmpty(notifyContent)) {
                            this.content = notifyContent;
                        } else if (message.getMsgType() == MsgTypeEnum.text || !TextUtils.isEmpty(message.getContent())) {
                            if (message.getSessionType() == SessionTypeEnum.Team) {
                                this.content = fromUser + ": " + message.getContent();
                            } else {
                                this.content = message.getContent();
                            }
                        } else {
                            // Other types use a per-type template from NimStrings, formatted with
                            // the sender's name; unknown types use the unsupported template.
                            switch (message.getMsgType()) {
                                case image:
                                    this.content = String.format(getNimStrings().status_bar_image_message, fromUser);
                                    break;
                                case audio:
                                    this.content = String.format(getNimStrings().status_bar_audio_message, fromUser);
                                    break;
                                case video:
                                    this.content = String.format(getNimStrings().status_bar_video_message, fromUser);
                                    break;
                                case file:
                                    this.content = String.format(getNimStrings().status_bar_file_message, fromUser);
                                    break;
                                case location:
                                    this.content = String.format(getNimStrings().status_bar_location_message, fromUser);
                                    break;
                                case notification:
                                    this.content = String.format(getNimStrings().status_bar_notification_message, fromUser);
                                    break;
                                case custom:
                                    this.content = String.format(getNimStrings().status_bar_custom_message, fromUser);
                                    break;
                                case avchat:
                                    this.content = String.format(getNimStrings().status_bar_avchat_message, fromUser);
                                    break;
                                case tip:
                                    this.content = String.format(getNimStrings().status_bar_tip_message, fromUser);
                                    break;
                                default:
                                    this.content = String.format(getNimStrings().status_bar_unsupported_message, fromUser);
                                    break;
                            }
                        }
                    }
                }
            } else {
                // The template is formatted with the number of pending sessions, not the unread
                // message count.
                this.content = String.format(getNimStrings().status_bar_multi_messages_incoming, pendingMessages.size());
            }
            MessageNotifierCustomization tickerCustomization = NimClient.getConfig().messageNotifierCustomization;
            String customTicker = tickerCustomization != null ? tickerCustomization.makeTicker(fromUser, message) : null;
            // The default ticker names the session title (the sender for P2P, the team name for
            // teams), not the app label.
            this.ticker = !TextUtils.isEmpty(customTicker) ?
                    customTicker :
                    String.format(getNimStrings().status_bar_ticker_text, titleString);

            // 定义PendingIntent消息
            Intent intent = new Intent();
            intent.setComponent(launchComponent);
            // Passes every pending message, one per session, so the opened screen can see which
            // sessions to show.
            intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", new ArrayList<>(pendingMessages.values()));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses a fixed request code with FLAG_CANCEL_CURRENT, so each post replaces the
            // previous intent and its extras instead of keeping stale ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NotificationId.MESSAGE.ordinal(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (pendingIntent != null) {
                StatusBarNotificationConfig statusBarNotificationConfig = NimClient.getConfig().statusBarNotificationConfig;

                // 构建通知栏
                NotificationBuilder builder = new NotificationBuilder(context);
                builder.title = NotificationBuilder.formatText(title);
                builder.content = NotificationBuilder.formatText(content);
                builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                builder.contentIntent = pendingIntent;
                builder.notification.tickerText = NotificationBuilder.formatText(this.ticker);
                // A small icon id of 0 means the app's own icon is used.
                builder.notification.icon = (statusBarNotificationConfig.notificationSmallIconId == 0 ? context.getApplicationInfo().icon : statusBarNotificationConfig.notificationSmallIconId);
                builder.notification.when = message.getTime();
                builder.largeIcon = null;
                // Avatars are added only when a single session is pending, since a multi-session
                // summary has no single sender.
                if (NimClient.getConfig().userInfoProvider != null && pendingMessages.size() <= 1) {
                    UserInfoProvider userInfoProvider = NimClient.getConfig().userInfoProvider;

                    if (message.getSessionType() == SessionTypeEnum.P2P) {
                        if (userInfoProvider.getUserInfo(message.getFromAccount()) != null) {
                            Bitmap bitmap = userInfoProvider.getAvatarForMessageNotifier(message.getFromAccount());
                            if (bitmap != null) {
                                builder.largeIcon = bitmap;
                            } else {
                                // Falls back to the provider's default icon, used only when that
                                // resource decodes to a BitmapDrawable.
                                Drawable drawable = context.getResources().getDrawable(userInfoProvider.getDefaultIconResId());
                                if (drawable instanceof BitmapDrawable) {
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                    builder.largeIcon = bitmapDrawable.getBitmap();
                                }
                            }
                        }
                    } else if (message.getSessionType() == SessionTypeEnum.Team) {
                        builder.largeIcon = userInfoProvider.getTeamIcon(message.getSessionId());
                    }
                }
                int defaultsValue = 0;
                // Android 呼吸灯自定义优先
                boolean notifyByCustomizedLed = statusBarNotificationConfig.ledARGB != -1 && statusBarNotificationConfig.ledOnMs > 0 && statusBarNotificationConfig.ledOffMs > 0;
                if (!notifyByCustomizedLed) {
                    defaultsValue |= Notification.DEFAULT_LIGHTS;
                }
                if (vibrate) {
                    defaultsValue |= Notification.DEFAULT_VIBRATE;
                }
                if (ring) {
                    if (statusBarNotificationConfig.notificationSound != null) {
                        builder.notification.sound = Uri.parse(statusBarNotificationConfig.notificationSound);
                        builder.notification.audioStreamType = Notification.STREAM_DEFAULT;
                    } else {
                        defaultsValue |= Notification.DEFAULT_SOUND;
                    }
                }
                builder.notification.defaults = defaultsValue;
                // Default lights also need FLAG_SHOW_LIGHTS set so the LED turns on.
                if ((defaultsValue & Notification.DEFAULT_LIGHTS) != 0) {
                    builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }
                if (notifyByCustomizedLed) {
                    builder.notification.ledARGB = statusBarNotificationConfig.ledARGB;
                    builder.notification.ledOnMS = statusBarNotificationConfig.ledOnMs;
                    builder.notification.ledOffMS = statusBarNotificationConfig.ledOffMs;

                    // ok is true only when both the on and off durations are non-zero; the
                    // show-lights flag is cleared and then set again from ok.
                    boolean ok = (builder.notification.ledOnMS != 0 || builder.notification.ledOffMS != 0) && (builder.notification.ledOnMS != 0 && builder.notification.ledOffMS != 0);
                    builder.notification.flags = (builder.notification.flags & (~Notification.FLAG_SHOW_LIGHTS)) | (ok ? Notification.FLAG_SHOW_LIGHTS : 0);
                }
                Notification notification = builder.build();
                // Tries the badge call on the first notification and keeps trying only while it
                // succeeds; any exception turns it off for good.
                if (this.badgeSet == null || this.badgeSet) {
                    try {
                        Field extraNotification = notification.getClass().getDeclaredField("extraNotification");
                        Object extraNotificationObj = extraNotification.get(notification);
                        // Sets the badge count to the current unreadCount, which is uncapped when
                        // several sessions are pending.
                        Method setMessageCount = extraNotificationObj.getClass().getDeclaredMethod("setMessageCount", int.class);
                        setMessageCount.invoke(extraNotificationObj, unreadCount);
                        this.badgeSet = true;
                    } catch (Exception e) {
                        this.badgeSet = false;
                    }
                }
                // Posts under tag MESSAGE with id 0, the same pair that cancelNotification
                // removes, so each new post replaces the earlier one.
                this.notificationManager.notify(NotificationId.MESSAGE.tag, 0, notification);
            }
        }
    }

    /**
     * 取消通知栏显示
     */
    private synchronized void cancelNotification() {
        // Clearing the count and the map together makes the next showNotification start from one
        // session with its own message count.
        notificationManager.cancel(NotificationId.MESSAGE.tag, 0);
        unreadCount = 0;
        pendingMessages.clear();
    }

}
