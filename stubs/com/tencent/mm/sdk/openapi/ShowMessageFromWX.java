// Stand-in for the WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.openapi;

public final class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 4;
        }
    }
}
