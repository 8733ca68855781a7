/*
 * Serves as the entry screen of real-name certification, offering an ID card scan, manual entry in
 * CertifyUserActivity, or logout. Scanning first requests any missing runtime permissions on
 * Android 6.0 and later, then opens IdcardScanActivity. onActivityResult handles gallery, camera
 * and crop results; sourceType decides whether a picture is cropped first or copied and uploaded
 * as is, and the final file is sent through getContent. taskWorking and taskComplete build and
 * read the same recognition request as IdcardScanActivity. After forwarding the name and number,
 * this screen stays open.
 */
package com.melroren.android.lease.activity.certify;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.app.commonlib.customer.util.FileUtils;
import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class ScanCertifyActivity extends BaseActivity implements BaseActivity.TaskListener {

    /** Holds the generated file name inside the image directory, not a full path. */
    String imageFileName;
    /**
     * Chooses how picked images are handled: 1 sends gallery and camera results through the crop
     * step, and 2 copies a gallery image and uploads it uncropped.
     */
    private int sourceType;
    /**
     * Request codes matched against requestCode in onActivityResult; startCrop launches with
     * requestCrop.
     */
    private final int requestGallery = 0;
    private final int requestCamera = 2;
    private final int requestCrop = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_certify);
        setAsyncListener(this);
        initViews();
    }


    public void initViews() {
        setTopbarTitle(R.string.certify_title, null);

    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            // The scan image and the scan button both lead to the same permission check.
            case R.id.idcard_scan:// 点击扫描身份证
                startScan();
                break;
            case R.id.scan_btn:// 点击扫描身份证
                startScan();
                break;
            case R.id.direct_filling_label:// 点击直接填写身份证信息
                startActivity(new Intent(this,CertifyUserActivity.class));
                break;
            case R.id.login_back:
                MainApplication.getInstance().logout();
                break;
        }
    }


    public void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //获取所有未同意的权限
            List<String> permissions = CommonUtils.getMissingPermissions(this);
            //主动请求权限
            if (permissions != null && permissions.size() > 0) {
                // Request code 1 is used, and this branch does not open the scanner; it opens only
                // when the list is null or empty.
                ActivityCompat.requestPermissions(
                        this,
                        permissions.toArray(new String[permissions.size()]),
                        1);
            } else {
                startActivity(new Intent(this, IdcardScanActivity.class));
            }
        } else {
            startActivity(new Intent(this, IdcardScanActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            String sourcePath = "";
            // A gallery pick with sourceType 1 is resolved to a file path and then cropped.
            if (requestCode == requestGallery && sourceType == 1) {
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                // A content URI is resolved by querying the media store's DATA column; a file URI
                // already carries the path.
                if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                    CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
                    Cursor cursor = loader.loadInBackground();
                    if (cursor != null) {
                        cursor.moveToFirst();
                        sourcePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                        cursor.close();
                    }
                } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                    sourcePath = uri.getPath();
                }
                // A path that cannot be resolved, such as one from another scheme, dismisses the
                // dialog and stops before cropping.
                if (CommonUtils.isEmpty(sourcePath)) {
                    removeProgressDlg();
                    return;
                }
                // The crop output gets a fresh name here, so the gallery original is not
                // overwritten.
                this.imageFileName = CommonUtils.randomUuid() + ".jpg";
                startCrop(sourcePath);

            } else if (requestCode == requestCamera && sourceType == 1) {
                // Camera results reach crop with no source, so startCrop reads and writes the file
                // named by imageFileName, which must already hold the photo.
                startCrop(null);
            } else if (requestCode == requestCrop || sourceType == 2) {
                // With sourceType 2, a gallery pick is copied into the image folder under a new
                // name, and that copy is uploaded instead of a cropped file.
                if (sourceType == 2 && requestCode == requestGallery) {
                    String[] proj = new String[]{ MediaStore.Images.Media.DATA };
                    Uri uri = data.getData();
                    CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
                    Cursor cursor = loader.loadInBackground();
                    if (cursor == null) {
                        showToast("获取文件失败");
                        return;
                    }
                    cursor.moveToFirst();
                    sourcePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                    cursor.close();
                    this.imageFileName = CommonUtils.randomUuid() + ".jpg";
                    String destPath = LeaseUtil.getImageDir() + "/" + this.imageFileName;
                    FileUtils.copyFile(new File(sourcePath), new File(destPath), true);
                }
                // For a crop result this is the same file startCrop named as its output, because
                // imageFileName is not changed in between.
                String uploadPath = LeaseUtil.getImageDir() +"/" + this.imageFileName;

                showProgressDlg();
                getContent("Idcard.CertificationFromAli", uploadPath);
            }
        }
    }

    private void startCrop(String sourcePath) {
        // The crop is asked for a square 340x340 image written to the image folder under
        // imageFileName, so imageFileName must be set before this call.
        Intent intent = new Intent("com.android.camera.action.CROP");
        String filePath = LeaseUtil.getImageDir() + "/" + this.imageFileName;
        File file = new File(filePath);
        Uri outputUri = Uri.fromFile(file);
        // With a null sourcePath the output file is also the input, so the image is cropped in
        // place.
        Uri sourceUri = sourcePath != null ? Uri.fromFile(new File(sourcePath)) : outputUri;
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, requestCrop);
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        ApiResponse api = null;
        if ("Idcard.CertificationFromAli".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            // The upload path from onActivityResult arrives as params[1]; bitmapToBase64 turns it
            // into the string sent as the image field.
            String imageBase64 = CommonUtils.bitmapToBase64(params[1], null, null);
            request.put("image", imageBase64);
            request.put("configure", "face");
            api = request;
        }
        return api;
    }


    @Override
    public void taskComplete(final ApiResponse apiResponse, final String[] params) {
        removeProgressDlg();
        if ("Idcard.CertificationFromAli".equals(params[0])) {
            // Unlike IdcardScanActivity, nothing here finishes the screen, so going back from the
            // form returns to this entry screen.
            if (apiResponse != null && apiResponse.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == apiResponse.getRet()) {
                    if (apiResponse.getCode() == 0) {
                        Gson gson = new Gson();
                        if (apiResponse.getData() != null) {
                            List<Map<String, Object>> outputList = (List<Map<String, Object>>) apiResponse.getInfoMap().get("outputs");
                            if (outputList != null && outputList.size() > 0) {
                                Map<String, Object> outputs = outputList.get(0);
                                Map<String, Object> outputValueJson = (Map<String, Object>) outputs.get("outputValue");
                                if (outputValueJson != null) {
                                    // dataValue is JSON text inside the response. A missing value
                                    // becomes the text "null", which Gson parses to null, and the
                                    // next check skips it.
                                    Map<String, Object> outputValue = gson.fromJson("" + outputValueJson.get("dataValue"), Map.class);
                                    if (outputValue != null) {
                                        // Gson yields a Boolean only for a JSON true or false, so
                                        // success must arrive in that form for this cast to unbox.
                                        boolean success = (boolean) outputValue.get("success");
                                        if (success) {
                                            String name = "" + outputValue.get("name");
                                            String idCard = "" + outputValue.get("num");
                                            Intent intent = new Intent(this, CertifyUserActivity.class);
                                            intent.putExtra("name", name);
                                            intent.putExtra("idCard", idCard);
                                            // The recognised name and number prefill the form in
                                            // CertifyUserActivity through the name and idCard
                                            // extras.
                                            startActivity(intent);
                                        } else {
                                            showToast("未识别身份证信息");
                                        }
                                    }
                                }
                            }
                        } else {
                            showToast("未识别身份证信息");
                        }
                    } else {
                        // A non-zero service code shows the data message; a non-200 status below
                        // shows the general message.
                        showToast(apiResponse.getDataMsg());
                    }

                } else {
                    showToast(apiResponse.getMsg());
                }
            }
        }
    }
}
