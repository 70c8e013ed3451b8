/*
 * Subscribes the app to file transfer events: status changes arrive as NosTransferInfo, and
 * progress as NosTransferProgress keyed by local path or URL. A register value of true adds the
 * observer and false removes it.
 */
package com.netease.nimlib.sdk.nos;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.nos.model.NosTransferInfo;
import com.netease.nimlib.sdk.nos.model.NosTransferProgress;
import com.netease.nimlib.service.ServiceInterface;

/**
 * File transfer observer hooks. Each takes the observer and a register flag.
 */
@ServiceInterface
public interface NosServiceObserver {
    void observeNosTransferStatus(Observer<NosTransferInfo> observer, boolean register);

    void observeNosTransferProgress(Observer<NosTransferProgress> observer, boolean register);
}
