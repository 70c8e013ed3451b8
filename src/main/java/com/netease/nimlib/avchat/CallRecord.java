/*
 * Converts a call record to and from the JSON kept as the attachment of an avchat message. parse
 * reads every field strictly and returns null when a key is missing, a value has the wrong type or
 * the state name is unknown. toJson writes the same keys plus the fixed id 101, and ignores the
 * send flag. CallRecordStore relies on the caller being the first member.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of a call, kept as the attachment of an avchat message in the session with the peer.
 * JSON: {"id":101, "type":chat type value, "chatId", "state":"Success|Missed|Rejected",
 * "duration":seconds, "time":start ms, "members":[caller, callee...]}.
 */
public class CallRecord implements MsgAttachment {
    public AVChatType chatType;
    public List<String> members;
    /**
     * When the call started, in ms.
     */
    public long time;
    public AVChatRecordState state;
    public long chatId;
    /**
     * In seconds.
     */
    public int duration;

    public AVChatRecordState getState() {
        return state;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The record of its JSON, or null when the JSON is not one.
     */
    public static CallRecord parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            CallRecord record = new CallRecord();
            record.chatType = AVChatType.typeOfValue(object.getInt("type"));
            record.chatId = object.getLong("chatId");
            // valueOf needs the exact enum name, for example "Missed"; any other text throws
            // IllegalArgumentException, which is caught below.
            record.state = AVChatRecordState.valueOf(object.getString("state"));
            record.duration = object.getInt("duration");
            record.time = object.getLong("time");
            JSONArray members = object.getJSONArray("members");
            // Members keep their JSON order, so the caller stays at index 0.
            record.members = new ArrayList<>(members.length());
            for (int i = 0; i < members.length(); i++) {
                record.members.add(members.getString(i));
            }
            return record;
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public String toJson(boolean send) {
        try {
            // chatType and state must be set, because a null in either throws NullPointerException
            // here, which the catch does not handle.
            return new JSONObject().put("id", 101).put("type", chatType.getValue()).put("chatId", chatId)
                    .put("state", state.name()).put("duration", duration).put("time", time)
                    .put("members", new JSONArray(members)).toString();
        } catch (JSONException e) {
            // put declares JSONException, so it is rethrown unchecked and toJson needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
