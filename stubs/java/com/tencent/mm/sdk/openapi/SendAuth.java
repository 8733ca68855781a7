// Stand-in for the WeChat SDK's SendAuth (not rebuilt here): the sign-in request (scope, state) and its response,
// whose token is the one-time code the app exchanges for an access token.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /** The one-time code. */
        public String token;
    }
}
