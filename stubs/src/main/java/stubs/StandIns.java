package stubs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the stand-ins for the servers that can't be had, on 127.0.0.1, and prints their ports.
 * Arguments: account:token pairs that the IM stand-in accepts (default demo:demo). The patch server
 * serves the folder ./patches. The channel-info server takes port 8181, where the manifest's
 * meta-data com.netease.nrtc.server points. Runs until killed.
 */
public final class StandIns {
    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new LinkedHashMap<>();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            accounts.put(arg.substring(0, colon), arg.substring(colon + 1));
        }
        if (accounts.isEmpty()) {
            accounts.put("demo", "demo");
        }
        System.out.println("IM server (ServerAddresses.defaultLink): 127.0.0.1:" + ImServer.start(0, accounts)
                + ", accounts " + accounts.keySet());
        System.out.println("RTC channel-info server (meta-data com.netease.nrtc.server): http://127.0.0.1:"
                + ChannelInfoServer.start(8181) + ChannelInfoServer.PATH);
        File patches = new File("patches");
        System.out.println("hotfix patch server (SDKOptions.hotfixServerAddress): "
                + PatchServer.start(0, patches).baseUrl() + ", patches from " + patches.getAbsolutePath());
        Thread.currentThread().join();
    }
}
