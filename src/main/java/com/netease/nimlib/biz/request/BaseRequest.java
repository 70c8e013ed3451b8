/*
 * Base class for outgoing requests. A subclass supplies the service and command ids and an
 * optional body. The header is built from those ids on first use and then reused, so a serialId
 * assigned to it stays on it.
 */
package com.netease.nimlib.biz.request;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

/**
 * A request packet: a header built from its service and command ids, and a body.
 */
public abstract class BaseRequest {
    private Header header;

    /**
     * The caller's pending result, completed when the reply or a failure arrives.
     */
    public Object invocation;

    /**
     * The chat room the request belongs to, on a chat room link.
     */
    public String roomId;

    public abstract byte getServiceId();

    public abstract byte getCommandId();

    /**
     * The body, or null when the request has none.
     */
    public abstract ProtoWriter packRequest();

    /**
     * The same header on every call, so a serial id set on it is kept.
     */
    public final synchronized Header getHeader() {
        // Synchronized so that two threads asking at the same moment still share one header. Ids
        // that change after the first call are never read again.
        if (header == null) {
            header = new Header(getServiceId(), getCommandId());
        }
        return header;
    }
}
