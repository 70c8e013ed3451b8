/*
 * Builds the outgoing call invitation that AVChatServiceImpl.call sends. The body holds a chat
 * type, a list of callee accounts and two empty string slots, optionally followed by a property
 * message of push settings. The future returned from call sets the public aborted flag when the
 * caller aborts; the request only carries that flag.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

public final class CallInviteRequest extends BaseRequest {
    private AVChatNotifyOption notifyOption = null;
    public byte chatType;
    public List<String> accounts;
    /**
     * Starts false; only the abort hook in AVChatServiceImpl.call sets it to true.
     */
    public boolean aborted = false;

    public CallInviteRequest(List<String> accounts, byte chatType, AVChatNotifyOption option) {
        this.accounts = accounts;
        this.chatType = chatType;
        this.notifyOption = option;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 1;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        os.put(this.chatType);
        ProtoUtil.writeList(os, this.accounts);
        // The two empty strings fill positions ahead of the push options; dropping them would
        // shift every later field.
        os.put("");
        os.put("");
        // With no option the body ends after the two empty strings, so no push settings are sent.
        if (this.notifyOption != null) {
            ProtoMessageBuilder notifyOptionBuilder = new ProtoMessageBuilder();
            // Booleans are written as 1 or 0. CallInfoResponse.toNotifyOption reads keys 1 to 3
            // back by parsing the string and comparing it with 1, and reads keys 4 to 7 as plain
            // strings.
            notifyOptionBuilder.put(1, this.notifyOption.apnsInuse ? 1 : 0);
            notifyOptionBuilder.put(2, this.notifyOption.apnsBadge ? 1 : 0);
            notifyOptionBuilder.put(3, this.notifyOption.apnsWithPrefix ? 1 : 0);
            notifyOptionBuilder.put(4, this.notifyOption.apnsContent);
            notifyOptionBuilder.put(5, this.notifyOption.extendMessage);
            notifyOptionBuilder.put(6, this.notifyOption.apnsPayload);
            notifyOptionBuilder.put(7, this.notifyOption.pushSound);
            os.put(notifyOptionBuilder);
        }
        return os;
    }
}
