/*
 * Tests TinkerManager.getNewestPatchInfo. query starts a request, requires it to be accepted,
 * waits for the Result and returns it. The first test shows that the highest of several patches is
 * reported with its md5, size and a URL on the test server, and that a version with no patch gives
 * success with null info. The second test walks through failing requests: an unknown key, a wrong
 * path, a closed port and a connection cut while the body is read. Each one reaches onFailed with
 * the code asserted.
 */
package com.netease.nim.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nim.hotfix.http.HttpClient;
import com.netease.nim.hotfix.http.callback.RequestHolder;
import com.netease.nim.hotfix.http.exception.ApiException;
import com.netease.nim.hotfix.http.request.RequestFactory;
import com.netease.nim.hotfix.sdk.AppInfo;
import com.netease.nim.hotfix.sdk.TinkerManager;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NewestPatchInfoTest extends HotfixTestBase {

    @Test
    public void newestPatchInfoIsTheServersHighestPatchOrNone() throws Exception {
        addPatch("1.0", 2, CheckUpdateTest.bytes(100));
        // As text, "2" sorts after "10", so expecting "10" shows that the newest patch is not
        // chosen by string order.
        File newest = addPatch("1.0", 10, CheckUpdateTest.bytes(200));
        install(loadResult(null));

        Result result = query(new AppInfo(APP_KEY, "1.0"));
        assertTrue(result.success);
        assertEquals("1.0", result.info.appVer);
        assertEquals("10", result.info.patchVer);
        assertEquals(SharePatchFileUtil.getMD5(newest), result.info.md5);
        assertEquals(200, result.info.fileSize);
        assertTrue(result.info.url.startsWith("http://127.0.0.1:" + server.port() + "/"));

        Result none = query(new AppInfo(APP_KEY, "2.0"));
        assertTrue(none.success);
        assertNull(none.info);
    }

    @Test
    public void queryFailuresReachTheCallback() throws Exception {
        install(loadResult(null));
        // An unknown app key reaches onFailed with the server's 404 as the code.
        assertEquals(404, query(new AppInfo("unknown", "1.0")).code);

        options.hotfixServerAddress = "http://127.0.0.1:" + server.port() + "/elsewhere";
        // A path the server does not serve under the same host is expected to give -3.
        assertEquals(-3, query(new AppInfo(APP_KEY, "1.0")).code);

        // Binding to port 0 and closing at once leaves a local port nothing listens on, so the
        // connection is refused. That case is expected to give -1.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        options.hotfixServerAddress = "http://127.0.0.1:" + closed.getLocalPort() + "/hotfix";
        Result refused = query(new AppInfo(APP_KEY, "1.0"));
        assertFalse(refused.success);
        assertEquals(-1, refused.code);

        // the connection drops while the answer's body is read
        ServerSocket cut = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = cut.accept();
                    // Each connection gets a header promising 100 body bytes but only one byte,
                    // then the output is shut down, so the body ends early. The loop runs until
                    // cut.close makes accept throw.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes(StandardCharsets.UTF_8));
                    socket.shutdownOutput();
                }
            } catch (IOException stopped) {
            }
        }).start();
        options.hotfixServerAddress = "http://127.0.0.1:" + cut.getLocalPort() + "/hotfix";
        assertEquals(-1, query(new AppInfo(APP_KEY, "1.0")).code);
        // The same cut connection through the http package client's enqueueJson, with no response
        // class, arrives as an ApiException with code -1.
        Answer answer = new Answer();
        HttpClient.enqueueJson(RequestFactory.buildPostRequest(options.hotfixServerAddress, null), new RequestHolder(answer, (Class<?>) null));
        await(() -> answer.result != null);
        assertEquals(-1, ((ApiException) answer.result).getCode());
        cut.close();
    }

    private static Result query(AppInfo appInfo) throws InterruptedException {
        Result result = new Result();
        // A refused request would never call back, so acceptance is asserted before waiting.
        assertTrue(TinkerManager.getInstance().getNewestPatchInfo(appInfo, result));
        await(() -> result.done);
        return result;
    }
}
