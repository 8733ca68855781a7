// Starts the stand-in servers of stubs/server on loopback ports picked at run time (LeaseServer for
// the lease back end, WechatServer for WeChat's OAuth, UploadServer for the Qiniu file storage) and
// points the app at them through the system properties lease.api, lease.wechat and lease.upload.
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class StubServers {
    private static LeaseServer lease;
    private static WechatServer wechat;
    private static UploadServer upload;

    private StubServers() {
    }

    /** Idempotent: the first call starts the three servers and sets the properties. */
    public static synchronized void startAll() {
        if (lease != null) {
            return;
        }
        try {
            upload = new UploadServer().start();
            wechat = new WechatServer().start();
            lease = new LeaseServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("lease.api", lease.baseUrl());
        System.setProperty("lease.wechat", wechat.baseUrl());
        System.setProperty("lease.upload", upload.hostPort());
    }

    /** Back to the seeded state: lease data, SMS codes, the WeChat account, stored uploads. */
    public static synchronized void resetAll() {
        startAll();
        lease.reset();
        wechat.reset();
        upload.reset();
    }

    public static synchronized LeaseServer lease() {
        startAll();
        return lease;
    }

    public static synchronized UploadServer upload() {
        startAll();
        return upload;
    }
}
