package com.netease.nimlib.core.protocol.response;

import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A reply that carries only its code.
 */
public class DefaultResponse extends ResponseData {
}
