/*
 * Screen-off listener that asks NIMTinkerResultService to restart the process when the screen goes
 * off.
 */
package com.netease.nim.hotfix.core.tinker;

import com.netease.nim.hotfix.core.monitor.ScreenOffListener;

final class ScreenOffRestarter implements ScreenOffListener {
    private NIMTinkerResultService service;

    ScreenOffRestarter(NIMTinkerResultService resultService) {
        this.service = resultService;
    }

    @Override
    public final void onScreenOff() {
        this.service.restartProcess();
    }
}
