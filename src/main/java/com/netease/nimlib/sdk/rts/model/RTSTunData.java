/*
 * Immutable holder of one tunnel payload. The constructor sets the peer account, tunnel type,
 * local account, byte array and length once, and the getters return them as stored.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSTunType;

/**
 * Bytes carried by a data tunnel between the local account and the peer account: received from the
 * peer, or to send to it.
 */
public class RTSTunData {
    private final String account;
    private final RTSTunType tunType;
    private final String localAccount;
    private final byte[] data;
    private final int length;

    public RTSTunData(String account, RTSTunType tunType, String localAccount, byte[] data, int length) {
        this.account = account;
        this.tunType = tunType;
        this.localAccount = localAccount;
        // The array is assigned, not copied, so later changes to the caller's buffer show through
        // getData; nothing here checks length against data.length.
        this.data = data;
        this.length = length;
    }

    /**
     * The peer account.
     */
    public String getAccount() {
        return account;
    }

    public RTSTunType getTunType() {
        return tunType;
    }

    public String getLocalAccount() {
        return localAccount;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
