// Stand-in for the WeChat SDK's WXAPIFactory (not rebuilt here): makes the IWXAPI. The one made here plays the
// WeChat app on this device: for a SendAuth.Req it approves at once and starts the app's
// <package>.wxapi.WXEntryActivity with the response (error code 0 and a fresh one-time code) in
// the intent's extras; handleIntent reads that response back and hands it to onResp.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class WXAPIFactory {
    private WXAPIFactory() {
    }

    /**
     * appId and checkSignature are ignored here, while the SDK binds the handle to appId.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new LocalWXAPI(context);
    }

    private static class LocalWXAPI implements IWXAPI {
        static final String EXTRA_TYPE = "wxstub_resp_type";
        static final String EXTRA_ERR_CODE = "wxstub_err_code";
        static final String EXTRA_CODE = "wxstub_code";
        static final String TYPE_AUTH = "sendauth";

        private final Context context;

        LocalWXAPI(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true without contacting WeChat, while the SDK registers appId with the
            // installed WeChat app.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only SendAuth.Req is handled. Other request types return false here, while the SDK
            // passes them to WeChat.
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            String pkg = context.getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TYPE, TYPE_AUTH);
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(EXTRA_CODE, "wxcode_" + UUID.randomUUID().toString().replace("-", ""));
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !TYPE_AUTH.equals(intent.getStringExtra(EXTRA_TYPE))) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.token = intent.getStringExtra(EXTRA_CODE);
            if (handler != null) {
                handler.onResp(resp);
            }
            return true;
        }
    }
}
