// Stand-in for the WeChat SDK's response base class (not rebuilt here): what IWXAPIEventHandler.onResp receives;
// errCode is ErrCode.ERR_OK when the user approved.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    public int errCode;

    public interface ErrCode {
        /**
         * Only ERR_OK is defined here, while the SDK's ErrCode also holds failure codes such as
         * ERR_USER_CANCEL.
         */
        int ERR_OK = 0;
    }
}
