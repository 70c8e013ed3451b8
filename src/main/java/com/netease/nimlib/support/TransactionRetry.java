package com.netease.nimlib.support;

import android.os.Build;
import android.os.TransactionTooLargeException;

/**
 * 事务过大时做重试处理的helper
 */
public final class TransactionRetry {
    /**
     * 对业务传入的Exception作判定，如果是事务过大异常，等待20毫秒后返回 true。
     *
     * @return true 表示为事务过大异常
     */
    public static boolean handleTransactionTooLarge(Exception e) {
        // The exception class exists only from API 15; older releases always return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && e instanceof TransactionTooLargeException) {
            try {
                // Pauses the caller before its retry; an interrupted sleep still returns true, with the
                // thread's interrupt status set again.
                Thread.sleep(20);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                Thread.currentThread().interrupt();
            }
            return true;
        }
        return false;
    }
}
