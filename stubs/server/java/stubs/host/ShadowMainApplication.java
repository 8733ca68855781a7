/*
 * Part of the Robolectric host (not part of the app). Robolectric runs every test and the start
 * command in one JVM and calls Application.onTerminate after each; the app's exitApp would end
 * that JVM with System.exit. Here leaving the app does nothing, so the host carries on.
 */
package stubs.host;

import com.melroren.android.lease.util.MainApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(MainApplication.class)
public class ShadowMainApplication extends ShadowApplication {

    @Implementation
    public void exitApp() {
    }
}
