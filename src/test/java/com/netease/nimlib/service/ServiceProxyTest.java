package com.netease.nimlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** NIMClient.getService: calls bound to their futures, and observer services. */
public class ServiceProxyTest {

    @ServiceInterface
    public interface EchoService {
        InvocationFuture<String> echo(String text);
    }

    /** Sends a request carrying the call's MsgTask, the way the plugins' services do. */
    public static class EchoServiceImpl extends BaseMsgService implements EchoService {
        static final List<BaseRequest> sent = new ArrayList<>();

        @Override
        public InvocationFuture<String> echo(String text) {
            BaseRequest request = new BaseRequest() {
                public byte getServiceId() { return 1; }
                public byte getCommandId() { return 1; }
                public ProtoWriter packRequest() { return null; }
            };
            request.invocation = getMsgTask();
            sent.add(request);
            return null;
        }
    }

    static class EchoPlugin implements SdkPlugin {
        public Map<Class<?>, Class<? extends BaseMsgService>> getServices() {
            return Collections.<Class<?>, Class<? extends BaseMsgService>>singletonMap(EchoService.class, EchoServiceImpl.class);
        }
        public Map<Class<? extends ResponseData>, ResponseHandler> getResponseHandlers() {
            return Collections.emptyMap();
        }
        public MsgAttachment parseAttachment(int type, JSONObject json) {
            return null;
        }
    }

    static class Recorder implements RequestCallback<String> {
        final List<String> calls = new ArrayList<>();
        public void onSuccess(String result) { calls.add("success " + result); }
        public void onFailed(int code) { calls.add("failed " + code); }
        public void onException(Throwable exception) { calls.add("exception"); }
    }

    private static void respond(BaseRequest request, int code, Object result) {
        final Object value = result;
        ResponseData response = new ResponseData();
        response.header = new Header((byte) 1, (byte) 1);
        response.header.responseCode = (short) code;
        response.request = request;
        new ResponseHandler() {
            public void handle(ResponseData data) {
                notifyResult(data, value);
            }
        }.handle(response);
    }

    @Test
    public void eachCallsFutureGetsTheResponseToItsOwnRequest() {
        SdkPluginRegistry.getInstance().plugins.add(new EchoPlugin());
        EchoService service = NIMClient.getService(EchoService.class);
        InvocationFuture<String> first = service.echo("a");
        InvocationFuture<String> second = service.echo("b");
        assertNotNull(first);
        Recorder early = new Recorder();
        second.setCallback(early);

        respond(EchoServiceImpl.sent.get(1), 408, null);
        respond(EchoServiceImpl.sent.get(0), 200, "echo a");
        Recorder late = new Recorder();
        first.setCallback(late);

        assertEquals(Collections.singletonList("failed 408"), early.calls);
        assertEquals(Collections.singletonList("success echo a"), late.calls);
    }

    @Test
    public void observerServiceDeliversUntilTheObserverUnregisters() {
        final List<StatusCode> seen = new ArrayList<>();
        final AuthServiceObserver service = NIMClient.getService(AuthServiceObserver.class);
        service.observeOnlineStatus(new Observer<StatusCode>() {
            @Override
            public void onEvent(StatusCode status) {
                seen.add(status);
                service.observeOnlineStatus(this, false);
            }
        }, true);

        ObserverDispatcher.dispatch("AuthServiceObserver/observeOnlineStatus", StatusCode.KICKOUT);
        ObserverDispatcher.dispatch("AuthServiceObserver/observeOnlineStatus", StatusCode.LOGINED);
        ObserverDispatcher.dispatch("AuthServiceObserver/observeOtherClients", StatusCode.LOGINED);

        assertEquals(Collections.singletonList(StatusCode.KICKOUT), seen);
    }
}
