// Stand-in for the WeChat SDK's request base class (not rebuilt here): what IWXAPI.sendReq takes.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
