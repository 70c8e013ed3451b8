package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.Collections;

/**
 * The IM stand-in's chat-room command: where a room is (service 13, command 1, body the room id).
 * The answer is the running chat-room stand-in's address ("127.0.0.1:port", a list of one), or
 * 404 when it isn't running or has no such room.
 */
final class ImChatRoomCommands {
    private ImChatRoomCommands() {
    }

    static void install() {
        ImServer.register(13, 1, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                String roomId = body.readString("utf-8");
                String address = ChatRoomServer.address();
                if (address == null || ChatRoomServer.room(roomId) == null) {
                    from.reply(header, 404, null);
                    return;
                }
                ProtoWriter answer = new ProtoWriter();
                ProtoUtil.writeList(answer, Collections.singletonList(address));
                from.reply(header, 200, answer);
            }
        });
    }
}
