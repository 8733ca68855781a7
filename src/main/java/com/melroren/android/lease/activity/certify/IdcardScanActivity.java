/*
 * Shows a live camera preview with a framing border, captures an ID card photo, then scales,
 * rotates and saves it as a PNG in the app image folder and uploads it for recognition. initViews
 * opens the camera, attaches the preview, and records the border's bounds once layout has run.
 * takePicture fixes the picture size and shows a progress dialog that stays until the reply
 * arrives or saving fails; the capture callback writes the file and hands its path to getContent.
 * taskWorking encodes that file into the request, and taskComplete deletes it, parses the nested
 * recognition output and forwards name and number to CertifyUserActivity.
 */
package com.melroren.android.lease.activity.certify;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.uiview.CameraPreview;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;
import com.melroren.android.lease.util.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * 扫描身份证
 */
public class IdcardScanActivity extends BaseActivity implements BaseActivity.TaskListener {

    private static final String TAG = IdcardScanActivity.class.getSimpleName();
    private Camera camera;

    private FrameLayout previewContainer;
    private ImageView showImageView;
    private ImageView scanBorderView;
    /**
     * Bounds of the scan border within its parent, in pixels; they stay 0 until the runnable
     * posted in initViews has run.
     */
    private int borderLeft = 0;
    private int borderTop = 0;
    private int borderRight = 0;
    private int borderBottom = 0;
    private int borderWidth = 0;
    private int borderHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_scan);
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("实名认证", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showImageView = (ImageView) findViewById(R.id.show_image);
        scanBorderView = (ImageView) findViewById(R.id.scan_border);
        previewContainer = (FrameLayout) findViewById(R.id.fl_surfaceview_container);
        // May be null. The preview is still built with it, while toggleFlash and takePicture check
        // for null before using it.
        camera = openCamera();
        CameraPreview mPreview = new CameraPreview(this, camera);
        previewContainer.addView(mPreview);
        // Posting defers these reads until the view has been laid out, when getLeft, getWidth and
        // the others return real values instead of 0.
        scanBorderView.post(new Runnable() {
            @Override
            public void run() {
                borderLeft = scanBorderView.getLeft();
                borderTop = scanBorderView.getTop();
                borderRight = scanBorderView.getRight();
                borderBottom = scanBorderView.getBottom();
                borderWidth = scanBorderView.getWidth();
                borderHeight = scanBorderView.getHeight();
                AppLog.log(TAG, "getleft value:" + borderLeft);
                AppLog.log(TAG, "gettop value:" + borderTop);
                AppLog.log(TAG, "getright value:" + borderRight);
                AppLog.log(TAG, "getbottom value:" + borderBottom);
                AppLog.log(TAG, "getwidth value:" + borderWidth);
                AppLog.log(TAG, "getheight value:" + borderHeight);
            }
        });
    }


    /**
     * Returns null when the device reports no camera or Camera.open throws. toggleFlash and
     * takePicture check for that null.
     */
    private Camera openCamera() {
        Camera c = null;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showToast("this device has no camera!");
            return c;
        }
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
        }

        return c; // returns null if camera is unavailable
    }


    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.light_btn:
                toggleFlash();
                break;
            case R.id.take_picture_btn:
                takePicture();
                break;
        }
    }

    public void toggleFlash() {
        if (camera != null) {
            // Any exception from the camera here is ignored without a message.
            try {
                Camera.Parameters parameters = camera.getParameters();
                // Any mode other than torch, including the null a device without flash modes
                // reports, switches to torch, so the first tap turns the light on.
                if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                camera.setParameters(parameters);
                // 需重新调用预览方法
                camera.stopPreview();
                camera.startPreview();
            } catch (Exception e) {

            }
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        //设置拍照参数
        parameters.setPictureSize(640, 480);
        // A fixed 640x480 size is requested; the callback reads the real size from the JPEG bounds
        // rather than assuming it.
        camera.setParameters(parameters);
        // The dialog cannot be cancelled and is removed only in taskComplete or when saving throws
        // IOException.
        showProgressDlg("正在识别身份证信息...", false);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                Bitmap b = null;
                Camera.Parameters parameters = camera.getParameters();
                // 拿到拍照时，预览框的长款像素值
                int previewWidth = previewContainer.getWidth();
                int previewHeight = previewContainer.getHeight();
                // Only JPEG data is processed, and the byte array is decoded twice, first for
                // bounds only, then in full.
                if (parameters.getPictureFormat() == ImageFormat.JPEG) {
                    BitmapFactory.Options newOpts = new BitmapFactory.Options();
                    newOpts.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, no pixels are allocated; only outWidth and
                    // outHeight are filled in.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, newOpts);
                    newOpts.inJustDecodeBounds = false;
                    try {
                        // 拿到图片的像素值
                        int w = newOpts.outWidth;
                        int h = newOpts.outHeight;
                        int allPix = w + h;
                        // allPix minus the shorter side is the longer side, so longSide = max(w, h).
                        int longSide = allPix - (w < h ? w : h);
                        // 计算图片和预览界面的比例
                        float sx = (float) previewWidth / (float) (w < h ? w : h);
                        float sy = (float) previewHeight / (float) longSide;
                        Matrix m = new Matrix();
                        m.postScale(sx, sy);// 长和宽放大比例
                        // postRotate is applied after the scale, so the bitmap is scaled along its
                        // own axes first and then turned 90 degrees.
                        m.postRotate(90);// 设置旋转角度
                        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        // Passing true smooths the scaled pixels. The result is a new bitmap, so
                        // source can be recycled once the file is written.
                        b = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
                        // 保存拍的照片
                        String fileName = CommonUtils.randomUuid() + ".png";
                        String filePath = LeaseUtil.getImageDir() + "/" + fileName;
                        FileOutputStream fos = new FileOutputStream(new File(filePath));
                        b.compress(Bitmap.CompressFormat.PNG, 70, fos);
                        fos.flush();
                        fos.close();
                        source.recycle();
                        // Only the file path travels to the task and arrives as params[1] in both
                        // taskWorking and taskComplete.
                        getContent("Idcard.CertificationFromAli", filePath);
                    } catch (IOException e) {
                        // A write failure dismisses the dialog without a message, and no request
                        // is sent.
                        removeProgressDlg();
                    }
                }
            }
        });
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        ApiResponse api = null;
        if ("Idcard.CertificationFromAli".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            // The path is passed to bitmapToBase64, and the returned string goes into the image
            // field along with the fixed configure value.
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
            // A null response or body only dismisses the dialog and leaves the file in place. Any
            // other reply deletes the file before its status is checked.
            if (apiResponse != null && apiResponse.getResponse() != null) {
                CommonUtils.deleteFile(params[1]);
                if (HttpURLConnection.HTTP_OK == apiResponse.getRet()) {
                    if (apiResponse.getCode() == 0) {
                        Gson gson = new Gson();
                        if (apiResponse.getData() != null) {
                            // Expected shape: outputs is a list whose first entry holds
                            // outputValue, whose dataValue is JSON text that is parsed again into
                            // a map with success, name and num.
                            List<Map<String, Object>> outputList = (List<Map<String, Object>>) apiResponse.getInfoMap().get("outputs");
                            if (outputList != null && outputList.size() > 0) {
                                Map<String, Object> outputs = outputList.get(0);
                                Map<String, Object> outputValueJson = (Map<String, Object>) outputs.get("outputValue");
                                if (outputValueJson != null) {
                                    // Concatenating with "" turns a missing dataValue into the
                                    // text "null", which Gson parses to null, so the next check
                                    // skips it.
                                    Map<String, Object> outputValue = gson.fromJson("" + outputValueJson.get("dataValue"), Map.class);
                                    if (outputValue != null) {
                                        // Gson yields a Boolean only for a JSON true or false, so
                                        // success must arrive in that form for this unboxing cast
                                        // to hold.
                                        boolean success = (boolean) outputValue.get("success");
                                        if (success) {
                                            // A missing name or num reaches CertifyUserActivity as
                                            // the text "null".
                                            String name = "" + outputValue.get("name");
                                            String idCard = "" + outputValue.get("num");
                                            Intent intent = new Intent(this, CertifyUserActivity.class);
                                            intent.putExtra("name", name);
                                            intent.putExtra("idCard", idCard);
                                            // finish removes the scanner, so going back from the
                                            // form skips it. Each failure message in this method
                                            // also closes the screen.
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            showToast("未识别身份证信息");
                                            finish();
                                        }
                                    }
                                }
                            }
                        } else {
                            showToast("未识别身份证信息");
                            finish();
                        }
                    } else {
                        showToast(apiResponse.getDataMsg());
                        finish();
                    }

                } else {
                    showToast(apiResponse.getMsg());
                    finish();
                }
            }
        }
    }
}
