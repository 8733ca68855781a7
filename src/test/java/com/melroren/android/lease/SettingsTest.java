/*
 * Tests the user-center tab of HomeTabActivity and SettingActivity: how account fields are shown,
 * editing the nickname, a new head image taken from the gallery, cropped and uploaded, and the
 * update check that downloads an APK and installs it only when its signature matches the app's.
 * The SharedData singleton is fetched before each test. Tests write mobile, avatar, nickname or
 * gesture values into it before starting a screen, so the screen reads them. Server state is
 * checked afterwards through User.GetUserById, and uploads through the upload server.
 */
package com.melroren.android.lease;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.app.commonlib.customer.LoadingDialog;
import com.app.commonlib.customer.util.FileUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melroren.android.lease.activity.HomeTabActivity;
import com.melroren.android.lease.activity.doorlock.DoorAuthListActivity;
import com.melroren.android.lease.activity.doorlock.MyDoorLockListActivity;
import com.melroren.android.lease.activity.message.SysMsgActivity;
import com.melroren.android.lease.activity.setting.CostomServiceActivity;
import com.melroren.android.lease.activity.setting.SettingActivity;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.service.ServiceRequest;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.server.StubServers;

public class SettingsTest extends LeaseTest {

    /**
     * Set before each test. Tests change it before starting the activity that reads it.
     */
    private SharedData shared;

    @Before
    public void setUpShared() {
        shared = SharedData.getInstance();
    }

    private String uri(Activity a) {
        String c = String.valueOf(((SimpleDraweeView) a.findViewById(R.id.user_header_img)).getController());
        return c.substring(c.indexOf("uri=") + 4, c.indexOf(", cacheChoice"));
    }

    private SettingActivity settings(long user) {
        signIn(user, 10);
        // Camera and storage permissions are granted before the screen starts, so the head-image
        // flow runs without asking.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        SettingActivity s = start(SettingActivity.class);
        // Polls until the ID card line has text, meaning the user's details have reached the
        // screen.
        waitFor(() -> text(s, R.id.user_id_card_info).length() > 0);
        return s;
    }

    /**
     * Always asks for TENANT's record, whoever is signed in, and returns one field of its info
     * map.
     */
    private Object serverUser(String key) {
        ServiceRequest r = new ServiceRequest("User.GetUserById");
        r.put("userId", TENANT);
        return r.execute().getInfoMap().get(key);
    }

    @Test
    public void userCenterShowsAccountAndOpensEntries() {
        signIn(TENANT, 10);
        shared.setMobile("13800000002");
        shared.setUserHeadImg("avatar/t.jpg");
        HomeTabActivity home = start(HomeTabActivity.class);
        click(home, R.id.tab_user_center);
        // The middle four digits of the mobile are masked: "13800000002" becomes "138****0002".
        // The stored relative avatar path is shown under the CDN address.
        assertEquals("138****0002", text(home, R.id.user_mobile));
        assertEquals("http://cdn.example/avatar/t.jpg", uri(home));
        int[] ids = {R.id.my_door_view, R.id.door_manage_view, R.id.system_msg_view, R.id.custom_service_view, R.id.system_setting_view};
        Class<?>[] to = {MyDoorLockListActivity.class, DoorAuthListActivity.class, SysMsgActivity.class,
                CostomServiceActivity.class, SettingActivity.class};
        // Clears earlier starts, so each click's started activity is read in the order of ids and
        // to.
        shadowOf(app).clearNextStartedActivities();
        for (int i = 0; i < ids.length; i++) {
            click(home, ids[i]);
            assertEquals(to[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsShowAccountState() {
        shared.setNickName("房东老王");
        shared.setGesturePsw("0123");
        SettingActivity s = settings(LANDLORD);
        assertEquals("房东老王", text(s, R.id.user_nick));
        // The ID card line shows the real name, a slash, then the number with its middle masked.
        assertEquals("王建国/1101*****1239", text(s, R.id.user_id_card_info));
        assertEquals("http://cdn.example/avatar/landlord.jpg", uri(s));
        // The gesture shows as set because SharedData holds a gesture password.
        assertEquals("已设置", text(s, R.id.gesture_state));
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_lock).getVisibility());
        assertEquals("当前版本:1.0", text(s, R.id.app_version_text));
        shared.setGesturePsw(null);
        SettingActivity u = settings(UNCERTIFIED);
        assertEquals("未实名", text(u, R.id.user_id_card_info));
        // The uncertified user's avatar is already a full URL and is shown unchanged, without the
        // CDN prefix.
        assertEquals("http://wx.qlogo.example/uncertified.png", uri(u));
        // These last checks run after the gesture password is cleared and the uncertified user has
        // signed in.
        assertEquals("未设置", text(u, R.id.gesture_state));
        assertEquals(View.GONE, u.findViewById(R.id.setting_lock).getVisibility());
    }

    @Test
    public void editNickName() {
        SettingActivity s = settings(TENANT);
        click(s, R.id.user_nick_view);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("小李子");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("信息更新成功", toast());
        assertEquals("小李子", text(s, R.id.user_nick));
        assertEquals("小李子", serverUser("nickname"));
    }

    @Test
    public void newHeadImageFromGallery() throws Exception {
        SettingActivity s = settings(TENANT);
        click(s, R.id.user_info_view);
        ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(com.app.commonlib.R.id.plistview);
        // Item 1 of the popup menu starts a gallery pick for a result.
        menu.performItemClick(null, 1, 1);
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File img = new File(app.getCacheDir(), "g.jpg");
        // Writes a real 8x8 JPEG into the cache, so the crop and the upload have a file to work
        // with.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", img);
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
        // The crop request carries the picked Uri as data and an output file in EXTRA_OUTPUT.
        assertEquals(Uri.fromFile(img), crop.getData());
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // No crop app runs, so the test writes the crop output itself before returning RESULT_OK
        // with no data.
        Files.copy(img.toPath(), out.toPath());
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("信息更新成功", toast());
        // The upload server must hold exactly the image bytes under the output file's name. The
        // server avatar and SharedData store that name, and the drawee shows the local file.
        assertArrayEquals(Files.readAllBytes(img.toPath()), StubServers.upload().bytes(out.getName()));
        assertEquals(out.getName(), serverUser("avatar"));
        assertEquals(out.getName(), shared.getUserHeadImg());
        assertEquals(Uri.fromFile(out).toString(), uri(s));
        // a failed upload says so and takes the spinner away
        app.uploadManager = new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{"127.0.0.1:1"})).build());
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("图片上传失败，请重试", alert());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof LoadingDialog && d.isShowing());
        }
        // an existing file is kept when overwrite is off
        Files.write(out.toPath(), new byte[]{1});
        // copyFile with overwrite false must leave the one-byte file as it is.
        FileUtils.copyFile(img, out, false);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(out.toPath()));
    }

    private File apk() {
        // The download path the update flow is expected to use.
        return new File(LeaseUtil.getApkDir(), "lease_2.0.apk");
    }

    /** The app signed with {7}; the served file parses as the app signed with {apkSig}. */
    private void signApk(int apkSig) {
        // setPackageArchiveInfo keys the parsed package by path, so it must match apk().getPath()
        // for the update check to see signature apkSig.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{7})};
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.signatures = new Signature[]{new Signature(new byte[]{(byte) apkSig})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk().getPath(), apk);
    }

    /**
     * Clicks update, waits for the update AlertDialog and confirms it with right_btn. It then
     * waits for the dialog to close and returns it, so its progress bar can still be read.
     */
    private Dialog update(SettingActivity s) {
        click(s, R.id.setting_update_view);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.right_btn).performClick();
        waitFor(() -> !d.isShowing());
        return d;
    }

    @Test
    public void updateCheck() {
        // With the server's version_code at 1 no update is offered. At 2 the download runs.
        server().version().put("version_code", 1);
        SettingActivity s = settings(TENANT);
        click(s, R.id.setting_update_view);
        assertEquals("已经是最新版本", toast());
        server().version().put("version_code", 2);
        signApk(7);
        Dialog d = update(s);
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressBar1)).getProgress());
        // The install starts after the download, so it is polled for. It must be ACTION_VIEW on
        // the downloaded file's Uri.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk()), install.getData());
    }

    @Test
    public void updateRefusesForeignApk() {
        SettingActivity s = settings(TENANT);
        // With 0, signApk is skipped and no archive info is registered. With 8, the signature
        // differs from the app's. In both cases the download reaches 100, the file is deleted and
        // nothing is started. Both passes use the same activity.
        for (int sig : new int[]{0, 8}) {
            if (sig > 0) {
                signApk(sig);
            }
            Dialog d = update(s);
            assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressBar1)).getProgress());
            assertFalse(apk().exists());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
