/*
 * Immutable serializable record of a login outcome, holding the status code, a numeric result code
 * and the related login info.
 */
package com.netease.nimlib.support.parcel;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.io.Serializable;

public final class LoginStatus implements Serializable
{
    public final StatusCode status;

    public final int resultCode;

    public final LoginInfo loginInfo;

    public LoginStatus(StatusCode status, int resultCode, LoginInfo loginInfo)
    {
        this.status = status;
        this.resultCode = resultCode;
        this.loginInfo = loginInfo;
    }
}
