/*
 * Tests identity certification. Scanning asks for the camera permission first. With no camera the
 * scan screen shows a toast and stays open. A shadow camera that hands back a real JPEG lets the
 * recognition path run against the stub server, both when a card is recognised and when it is not.
 * Manual entry is checked for empty fields and for an ID number that fails the check digit. The
 * static jpeg must be filled before the take-picture button is clicked.
 */
package com.melroren.android.lease;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.widget.EditText;

import com.melroren.android.lease.activity.HomeTabActivity;
import com.melroren.android.lease.activity.certify.*;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@Config(shadows = CertifyTest.JpegCamera.class)
public class CertifyTest extends LeaseTest {
    /**
     * Static because Robolectric creates the shadow instances itself; the test fills it before
     * taking a picture.
     */
    static byte[] jpeg;

    /** Robolectric's camera, handing over a JPEG as a device does (ShadowCamera hands none). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback j) {
            // Only the JPEG callback is invoked, with the real Camera as its source; the shutter
            // and raw callbacks are skipped.
            j.onPictureTaken(jpeg, real);
        }
    }

    private IdcardScanActivity scan(ScanCertifyActivity s) {
        click(s, R.id.scan_btn);
        return follow(IdcardScanActivity.class);
    }

    @Test
    public void idCardScan() {
        signIn(UNCERTIFIED, 0);
        ScanCertifyActivity s = start(ScanCertifyActivity.class);
        click(s, R.id.scan_btn);
        // Without permission, the first click only asks for CAMERA through the system permission
        // activity and opens no scan screen, as the next line confirms.
        assertEquals(CAMERA, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        IdcardScanActivity none = scan(s);
        click(none, R.id.take_picture_btn);
        assertFalse(none.isFinishing());
        // Without FEATURE_CAMERA the scan screen shows this toast and stays open.
        assertEquals("this device has no camera!", toast());
        ShadowToast.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera c = Camera.open();
        Camera.Parameters p = c.getParameters();
        // p is kept; the torch set by the light button below is checked on it.
        p.setPictureFormat(ImageFormat.JPEG); // a device's default
        c.setParameters(p);
        c.release();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 640×480 bitmap compressed at quality 90 gives a JPEG of a realistic size.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        IdcardScanActivity cam = scan(s);
        click(cam, R.id.light_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, p.getFlashMode());
        click(cam, R.id.take_picture_btn);
        waitFor(cam::isFinishing);
        CertifyUserActivity u = follow(CertifyUserActivity.class);
        // Name and number come from the stub server's recognition of the card and are copied into
        // the form.
        assertEquals("赵小雨", text(u, R.id.name));
        assertEquals("440305199506103455", text(u, R.id.id_card_no));

        // With the stub's card data cleared, recognition returns nothing: a toast appears and the
        // scan screen still closes.
        server().card().clear();
        IdcardScanActivity cam2 = scan(s);
        click(cam2, R.id.take_picture_btn);
        assertEquals("未识别身份证信息", toast());
        assertTrue(cam2.isFinishing());
    }

    @Test
    public void manualCertification() {
        signIn(UNCERTIFIED, 0);
        click(start(ScanCertifyActivity.class), R.id.direct_filling_label);
        CertifyUserActivity c = follow(CertifyUserActivity.class);
        click(c, R.id.submit_btn);
        assertEquals("请输入姓名", toast());
        ((EditText) c.findViewById(R.id.name)).setText("赵小雨");
        click(c, R.id.submit_btn);
        assertEquals("请输入身份证号", toast());
        EditText id = c.findViewById(R.id.id_card_no);
        // An ID number with last digit 4 fails the check and is reported in an alert, not a toast;
        // the same number ending in 5 passes.
        id.setText("440305199506103454");
        click(c, R.id.submit_btn);
        assertEquals("身份证号码不正确", alert());
        id.setText("440305199506103455");
        click(c, R.id.submit_btn);
        waitFor(c::isFinishing);
        assertEquals(HomeTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // On success the local name state becomes 10 and the server stores namestate 10, which
        // Gson reads as 10.0.
        assertEquals(10, SharedData.getInstance().getNameState());
        assertEquals(10.0, new ServiceRequest("User.GetUserById").execute().getInfoMap().get("namestate"));
    }
}
