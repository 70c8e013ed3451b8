package stubs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the stand-ins for the servers that can't be had, on 127.0.0.1, and prints their ports.
 * Arguments: account:token pairs that the IM stand-in accepts (default demo:demo). The patch server
 * serves the folder ./patches. The channel-info server takes port 8181, where the manifest's
 * meta-data com.netease.nrtc.server points. The chat-room server has one room, room1, created by
 * the first account. Runs until killed.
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
        ChatRoomServer.start(0);
        ChatRoomServer.createRoom("room1", "demo room", accounts.keySet().iterator().next());
        System.out.println("chat-room server (its address comes from the IM server): " + ChatRoomServer.address()
                + ", room room1 created by " + accounts.keySet().iterator().next());
        System.out.println("RTC channel-info server (meta-data com.netease.nrtc.server): http://127.0.0.1:"
                + ChannelInfoServer.start(8181) + ChannelInfoServer.PATH);
        System.out.println("file server (ServerAddresses.nosUpload and nosDownload): 127.0.0.1:" + NosServer.start(0));
        File patches = new File("patches");
        System.out.println("hotfix patch server (SDKOptions.hotfixServerAddress): "
                + PatchServer.start(0, patches).baseUrl() + ", patches from " + patches.getAbsolutePath());
        Thread.currentThread().join();
    }
}
