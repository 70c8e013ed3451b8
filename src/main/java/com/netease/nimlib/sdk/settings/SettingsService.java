/*
 * Service interface reached through ServiceProxy, which maps it to SettingsServiceImpl. The update
 * returns a future for the server call, while the push state is returned directly.
 */
package com.netease.nimlib.sdk.settings;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.service.ServiceInterface;

/**
 * Account settings kept by the server.
 */
@ServiceInterface
public interface SettingsService {
    /**
     * Whether pushes to the phone go on while the account is online on a desktop client too.
     */
    InvocationFuture<Void> updateMultiportPushConfig(boolean open);

    boolean isMultiportPushOpen();
}
