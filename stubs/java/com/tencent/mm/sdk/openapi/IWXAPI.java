// Stand-in for the WeChat SDK's IWXAPI (not rebuilt here): the app's handle on the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Returns false when the intent carries nothing from WeChat. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean sendReq(BaseReq req);
}
