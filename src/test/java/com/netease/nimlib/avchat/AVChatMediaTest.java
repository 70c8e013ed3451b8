/*
 * Drives alice's manager through an established one-to-one call and checks each media job from
 * both ends: what her manager reports, and the control commands bob reads off his raw socket.
 * Every test first runs establish, which has bob accept the call and join his own media engine, so
 * the manager has a live session and engine to act on. The fields bob and call are set by
 * establish and then read by nextCommand and the test bodies. Control commands reach bob in the
 * order alice sends them, and each nextCommand call consumes exactly one of them.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.avchat.call.request.CallAnswerRequest;
import com.netease.nimlib.avchat.call.request.ControlCommandRequest;
import com.netease.nimlib.avchat.call.response.CallInfoResponse;
import com.netease.nimlib.avchat.call.response.model.ControlNotify;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoRender;
import com.netease.nrtc.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The media jobs of an established 1:1 call, on the real engine against its stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Cameras.class)
public class AVChatMediaTest extends CallTestBase {
    private RawClient bob;
    private CallInfoResponse call;

    /** alice calls bob, bob accepts and his media joins. */
    private void establish(AVChatType type) throws Exception {
        // Bob must be logged in before alice calls, since he reads her call as his next response.
        bob = RawClient.login(port, "bob", 1);
        manager.call("bob", type, null, null, callback("call"));
        // The call info bob receives carries the chat type, chat id and his uid, which the answer
        // and his media join both reuse.
        call = bob.nextResponse(9, 2);
        bob.send(new CallAnswerRequest("alice", call.chatType, call.chatId, true));
        // Alice's ack line has to come before bob's media joins, and it also shows that her device
        // reported ready.
        await("ack CALLEE_ACK_AGREE ready true");
        // Bob's engine joins the call's channel as a single-user session, under the uid the call
        // gave him.
        peerMedia(call.chatId, call.uid, false);
        await("state onCallEstablished");
    }

    private AVChatControlCommand nextCommand() throws Exception {
        // Blocks for the next control notification bob receives. A chat id from another call fails
        // the test before the command byte is mapped back to its enum.
        ControlNotify notify = bob.nextResponse(9, 9);
        assertEquals(call.chatId, notify.chatId);
        return AVChatControlCommand.typeOfValue(notify.command);
    }

    @Test
    public void switchToAudioAndBackToVideoOnThePeersAgreement() throws Exception {
        establish(AVChatType.VIDEO);
        manager.requestSwitchToAudio(callback("to audio"));
        assertEquals(AVChatControlCommand.SWITCH_VIDEO_TO_AUDIO, nextCommand());
        await("to audio ok");
        assertEquals(AVChatType.AUDIO, impl().session.getChatType());
        // Once the peer's part is done, the engine's mode follows the chat type: 1 alongside AUDIO
        // here, and 2 alongside VIDEO below.
        assertEquals(1, impl().rtcEngine.getRtcMode());

        manager.requestSwitchToVideo(callback("to video"));
        assertEquals(AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO, nextCommand());
        await("to video ok");
        // Asking for video changes nothing yet: the type stays AUDIO until bob sends his
        // agreement.
        assertEquals(AVChatType.AUDIO, impl().session.getChatType());
        bob.send(new ControlCommandRequest(call.chatId, (byte) AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO_AGREE.getValue()));
        await("control SWITCH_AUDIO_TO_VIDEO_AGREE");
        assertEquals(AVChatType.VIDEO, impl().session.getChatType());
        assertEquals(2, impl().rtcEngine.getRtcMode());
    }

    @Test
    public void agreeingToThePeersSwitchRequestSwitchesToVideo() throws Exception {
        establish(AVChatType.AUDIO);
        // Bob's request reaches alice as a control event, which must be seen before she answers
        // it.
        bob.send(new ControlCommandRequest(call.chatId, (byte) AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO.getValue()));
        await("control SWITCH_AUDIO_TO_VIDEO");
        manager.ackSwitchToVideo(true, callback("ack"));
        // Agreeing sends SWITCH_AUDIO_TO_VIDEO_AGREE to bob and also switches alice's own session
        // to video.
        assertEquals(AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO_AGREE, nextCommand());
        await("ack ok");
        assertEquals(AVChatType.VIDEO, impl().session.getChatType());
    }

    @Test
    public void muteLocalTellsThePeerAndMuteRemoteIsReadBack() throws Exception {
        establish(AVChatType.VIDEO);
        // Each local mute sends bob a notify, and the notifies are read here in the same order as
        // the calls.
        manager.muteLocalAudio(true);
        assertEquals(AVChatControlCommand.NOTIFY_AUDIO_OFF, nextCommand());
        assertTrue(manager.isLocalAudioMuted());
        manager.muteLocalVideo(true);
        assertEquals(AVChatControlCommand.NOTIFY_VIDEO_OFF, nextCommand());
        assertTrue(manager.isLocalVideoMuted());
        manager.muteLocalAudio(false);
        assertEquals(AVChatControlCommand.NOTIFY_AUDIO_ON, nextCommand());
        assertFalse(manager.isLocalAudioMuted());

        // Remote mutes are kept per account and read back. An account that is not in the call
        // reads as not muted.
        manager.muteRemoteAudio("bob", true);
        assertTrue(manager.isRemoteAudioMuted("bob"));
        manager.muteRemoteVideo("bob", true);
        assertTrue(manager.isRemoteVideoMuted("bob"));
        manager.muteRemoteAudio("bob", false);
        assertFalse(manager.isRemoteAudioMuted("bob"));
        assertFalse(manager.isRemoteAudioMuted("nobody"));
    }

    @Test
    public void speakerFollowsTheSetting() throws Exception {
        // The device is made to report telephony before the call starts; the speaker setting is
        // then read back both ways.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        establish(AVChatType.AUDIO);
        manager.setSpeaker(true);
        assertTrue(manager.speakerEnabled());
        manager.setSpeaker(false);
        assertFalse(manager.speakerEnabled());
    }

    @Test
    public void localRecordTellsThePeerAndEndsWithItsFiles() throws Exception {
        establish(AVChatType.VIDEO);
        assertTrue(manager.startLocalRecord());
        assertEquals(AVChatControlCommand.NOTIFY_RECORD_START, nextCommand());
        assertTrue(manager.isLocalRecording());
        // Stopping sends NOTIFY_RECORD_STOP, but recording only reads false once onLocalRecordEnd
        // has come. A second stop then returns false.
        assertTrue(manager.stopLocalRecord());
        assertEquals(AVChatControlCommand.NOTIFY_RECORD_STOP, nextCommand());
        await("state onLocalRecordEnd [");
        assertFalse(manager.isLocalRecording());
        assertFalse(manager.stopLocalRecord());
    }

    @Test
    public void snapshotOfOwnVideoIsReportedUnderOwnAccount() throws Exception {
        // A camera is added before the call so the video call opens it, and the device event
        // confirms this before a frame is captured.
        Cameras.add();
        establish(AVChatType.VIDEO);
        await("state onDeviceEvent 1005 open success");
        Cameras.capture(1, 200);
        // A snapshot of alice's own account is taken and reported under that account. An account
        // that is not in the call is refused at once.
        assertTrue(manager.takeSnapshot("alice"));
        await("state onTakeSnapshotResult alice true");
        assertFalse(manager.takeSnapshot("nobody"));
    }

    @Test
    public void videoRenderIsSetUpForAnAccountsUid() throws Exception {
        establish(AVChatType.VIDEO);
        AVChatVideoRender render = new AVChatVideoRender(app);
        // The render is attached to the uid the call mapped to bob, so its attached id equals
        // bob's entry in call.accountUidMap. An unknown account gives false.
        assertTrue(manager.setupVideoRender("bob", render, false, 0));
        assertTrue(render.attached());
        assertEquals(call.accountUidMap.get("bob").longValue(), render.attachedId());
        assertFalse(manager.setupVideoRender("nobody", render, false, 0));
    }

    @Test
    public void switchCameraReachesTheCamera() throws Exception {
        Cameras.add();
        establish(AVChatType.VIDEO);
        // With the camera added, the manager reports more than one camera, and a switch is
        // answered by a device event.
        assertTrue(manager.hasMultipleCameras());
        manager.switchCamera();
        await("state onDeviceEvent 1110 false");
    }

    @Test
    public void parametersNeedARunningEngine() throws Exception {
        AVChatParameters parameters = new AVChatParameters();
        parameters.setInteger(AVChatParameters.KEY_VIDEO_QUALITY, 3);
        parameters.setBoolean(AVChatParameters.KEY_VIDEO_CROP_BEFORE_SEND, true);
        // With no call there is no engine: reading gives null and setting throws.
        assertNull(manager.getParameters(null));
        try {
            manager.setParameters(parameters);
            fail("set without an engine");
        } catch (RuntimeException expected) {
        }
        establish(AVChatType.VIDEO);
        manager.setParameters(parameters);
        // Only the keys asked for with requestKey are read back; here these are both keys set
        // above.
        AVChatParameters read = manager.getParameters(new AVChatParameters()
                .requestKey(AVChatParameters.KEY_VIDEO_QUALITY).requestKey(AVChatParameters.KEY_VIDEO_CROP_BEFORE_SEND));
        assertEquals(3, read.getInteger(AVChatParameters.KEY_VIDEO_QUALITY));
        assertTrue(read.getBoolean(AVChatParameters.KEY_VIDEO_CROP_BEFORE_SEND));
    }

    @Test
    public void permissionCheckListsWhatIsMissing() {
        // setUpCall grants RECORD_AUDIO but not CAMERA, so only the camera is listed as missing.
        assertTrue(AVChatManager.checkPermission(app).contains(Manifest.permission.CAMERA));
        assertFalse(AVChatManager.checkPermission(app).contains(Manifest.permission.RECORD_AUDIO));
    }
}
