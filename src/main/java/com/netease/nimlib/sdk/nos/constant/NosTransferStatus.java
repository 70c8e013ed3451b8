/*
 * The status carried by NosTransferInfo to the transfer observers.
 */
package com.netease.nimlib.sdk.nos.constant;

/**
 * Where a file transfer stands.
 */
public enum NosTransferStatus {
    transferring,
    transferred,
    fail
}
