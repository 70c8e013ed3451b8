/*
 * Sends the multiport push setting to the server through the session and reads its locally stored
 * state.
 */
package com.netease.nimlib.msg.history;

import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.session.SdkPreferences;
import com.netease.nimlib.core.request.settings.MultiportConfigRequest;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.settings.SettingsService;

public class SettingsServiceImpl extends BaseMsgService implements SettingsService {
    @Override
    public InvocationFuture<Void> updateMultiportPushConfig(boolean open) {
        ProtoMessageBuilder protoMessageBuilder = new ProtoMessageBuilder();
        // Field 1 carries 1 to open multiport push and 2 to close it.
        protoMessageBuilder.put(1, open ? 1 : 2);
        MultiportConfigRequest multiportConfigRequest = new MultiportConfigRequest(protoMessageBuilder);
        // The attached MsgTask carries the server's answer back to the caller, while the method
        // itself returns null.
        multiportConfigRequest.invocation = getMsgTask();
        SessionManager.getInstance().send(multiportConfigRequest);
        return null;
    }

    @Override
    public boolean isMultiportPushOpen() {
        // This reads the cached flag, which is false when it has never been stored.
        return SdkPreferences.getPreferences().getBoolean("k_donop_config_tag", false);
    }
}
