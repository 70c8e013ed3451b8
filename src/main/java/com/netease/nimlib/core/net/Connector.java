/*
 * Runs the IM socket's lifecycle. connect parses the address and starts an attempt whose listener
 * moves the state to connected or back to disconnected. The pipeline it installs decodes frames,
 * encodes writes and feeds notifications to the callback. The channel field marks the current
 * link; every late event from an older channel is compared against it and either ignored or
 * closed. State changes under the object's lock, while send reads the volatile fields without it.
 */
package com.netease.nimlib.core.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.channel.Bootstrap;
import com.netease.nimlib.channel.core.Channel;
import com.netease.nimlib.channel.core.ChannelFuture;
import com.netease.nimlib.channel.core.ChannelFutureListener;
import com.netease.nimlib.channel.core.ChannelHandlerContext;
import com.netease.nimlib.channel.core.ChannelInitializer;
import com.netease.nimlib.channel.core.ChannelPipeline;
import com.netease.nimlib.channel.core.ScheduledTask;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.net.channel.handler.InboundHandler;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.ServerAddresses;

import java.net.SocketOptions;

/**
 * The IM link: one socket to the address in ServerAddresses.defaultLink ("host:port"), framed as
 * ProtoWriter describes. State 0 is disconnected, 1 connecting, 2 connected; each change of a link
 * that was not stopped is told to the callback. A link that reads nothing for a minute sends a
 * heartbeat (service 1, command 1, serial 1, which the server answers); one that reads nothing for
 * three minutes is idle.
 */
public final class Connector {

    /**
     * onConnectionChanged receives 0, 1 or 2 and may be called while the Connector's lock is held.
     */
    public interface Callback {
        void onConnectionChanged(int state);

        void onNotification(ResponseData.Notification notification);

        void onIdle();
    }

    static final byte HEARTBEAT_COMMAND = 1;
    /**
     * After 60 s of quiet a heartbeat is sent; after 180 s the link is reported idle.
     */
    private static final long HEARTBEAT_INTERVAL = 60000L;
    private static final long IDLE_TIMEOUT = 180000L;

    private final Callback callback;
    private final ServerAddresses addresses;
    private final Bootstrap bootstrap = new Bootstrap();
    /**
     * Volatile so send can check it without taking the lock.
     */
    private volatile int state;
    private volatile Channel channel;
    /**
     * Elapsed-realtime milliseconds of the last inbound frame, heartbeat replies included; written
     * on the read path and checked by the scheduled task.
     */
    private volatile long lastRead;

    /**
     * @param addresses where to connect; null reads SDKOptions.serverAddresses at each connect
     */
    public Connector(Callback callback, ServerAddresses addresses) {
        this.callback = callback;
        this.addresses = addresses;
        bootstrap.timeout = 30000L;
        // TCP_NODELAY sends small frames without Nagle's delay.
        bootstrap.setOption(SocketOptions.TCP_NODELAY, true);
        bootstrap.initializer = new ChannelInitializer() {
            @Override
            public void initChannel(ChannelPipeline pipeline) {
                // Inbound handlers are added decoder first and Link last; the encoder handles
                // writes.
                pipeline.addLast(new FrameDecoder());
                pipeline.addLast(new FrameEncoder());
                pipeline.addLast(new Link());
            }
        };
    }

    /**
     * Opens the link unless it is open or opening. Without an address it stays disconnected.
     */
    public final synchronized void connect() {
        // Both connecting (1) and connected (2) count as busy, so repeated calls never open a
        // second socket.
        if (state != 0) {
            return;
        }
        ServerAddresses config = addresses != null ? addresses : NimClient.getConfig().serverAddresses;
        String link = config == null ? null : config.defaultLink;
        // lastIndexOf keeps a host that itself contains colons. Example: "host:8080" gives colon
        // 4, host "host" and port 8080. A non-numeric port makes parseInt throw
        // NumberFormatException.
        int colon = TextUtils.isEmpty(link) ? -1 : link.lastIndexOf(':');
        if (colon < 0) {
            Logger.error("link", "no server address (ServerAddresses.defaultLink host:port)");
            // Reports disconnected even though the state was already 0, so the callback still
            // hears a result for this attempt.
            callback.onConnectionChanged(0);
            return;
        }
        setState(1);
        ChannelFuture future = bootstrap.connect(link.substring(0, colon), Integer.parseInt(link.substring(colon + 1)));
        // Recorded before the listener is added, so the listener can tell whether this attempt is
        // still current.
        channel = future.channel;
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                synchronized (Connector.this) {
                    // A stop or a new connect replaced the channel meanwhile, so this attempt's
                    // socket is closed without changing the state.
                    if (f.channel != channel) {
                        f.channel.disconnect();
                        return;
                    }
                    if (!f.isSuccess()) {
                        channel = null;
                        f.channel.disconnect();
                        setState(0);
                        return;
                    }
                    // Starts the quiet clock at connect time; if nothing arrives, the first
                    // heartbeat goes out about a minute after connecting.
                    lastRead = SystemClock.elapsedRealtime();
                    setState(2);
                    scheduleCheck(f.channel);
                }
            }
        });
    }

    /**
     * Writes a request, or a whole ChunkedPacket from the UI side, on the connected link; dropped
     * otherwise.
     */
    public final void send(Object packet) {
        // The field is read once, so the null check and the write use the same channel.
        Channel c = channel;
        if (c != null && state == 2) {
            c.write(packet);
        } else {
            Logger.w("link", "not connected, packet dropped");
        }
    }

    /**
     * Closes the link without telling the callback.
     */
    public final synchronized void stop() {
        // Unlike disconnect, this makes no callback call; login uses it before reconnecting.
        Channel c = channel;
        channel = null;
        state = 0;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Closes the link; the callback is told that it is disconnected.
     */
    public final synchronized void disconnect() {
        Channel c = channel;
        if (c == null) {
            return;
        }
        // When connected, the Link's channelInactive reports the end. When still connecting, the
        // state is cleared here, and the listener then sees a different channel and only closes
        // its socket.
        if (state != 2) {
            channel = null;
            setState(0);
        }
        c.disconnect();
    }

    private void setState(int newState) {
        state = newState;
        callback.onConnectionChanged(newState);
    }

    /**
     * Each run reschedules itself with the same channel, so one chain of checks exists per link;
     * it stops once the channel changes or the link goes idle. Example: with the last read at t=0,
     * the check near 60000 sends a heartbeat, the one near 120000 sends another, and the one near
     * 180000 calls onIdle.
     */
    private void scheduleCheck(final Channel c) {
        bootstrap.eventLoop.schedule(new ScheduledTask(SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL) {
            @Override
            public void run() {
                if (c != channel) {
                    return;
                }
                long quiet = SystemClock.elapsedRealtime() - lastRead;
                if (quiet >= IDLE_TIMEOUT) {
                    // There is no reschedule after onIdle, so the chain ends here.
                    callback.onIdle();
                    return;
                }
                if (quiet >= HEARTBEAT_INTERVAL) {
                    // A header-only frame with no body.
                    Header header = new Header(LoginRequest.SERVICE_ID, HEARTBEAT_COMMAND);
                    header.serialId = 1;
                    c.write(ProtoWriter.frame(header, null));
                }
                scheduleCheck(c);
            }
        });
    }

    /**
     * The last inbound handler of a link: passes what it reads to the callback and reports the
     * link's end.
     */
    private final class Link implements InboundHandler {
        /**
         * The channel this handler was installed on. It is compared to the Connector's current
         * channel so that events from a replaced link are ignored.
         */
        private Channel own;

        @Override
        public void handlerAdded(ChannelHandlerContext context) {
            own = context.getChannel();
        }

        @Override
        public void read() {
        }

        @Override
        public void messageReceived(Object msg) {
            // Updated for every frame before the filter below, so heartbeat replies also count as
            // activity.
            lastRead = SystemClock.elapsedRealtime();
            ResponseData.Notification notification = (ResponseData.Notification) msg;
            // Heartbeat replies are consumed here and never reach the callback.
            if (own == channel && !(notification.header.serviceId == LoginRequest.SERVICE_ID
                    && notification.header.commandId == HEARTBEAT_COMMAND)) {
                callback.onNotification(notification);
            }
        }

        @Override
        public void channelInactive() {
            synchronized (Connector.this) {
                // Only the current link's end changes the state; an older channel closing after a
                // reconnect is ignored.
                if (own == channel) {
                    channel = null;
                    setState(0);
                }
            }
        }

        @Override
        public void exceptionCaught(Throwable cause) {
        }
    }
}
