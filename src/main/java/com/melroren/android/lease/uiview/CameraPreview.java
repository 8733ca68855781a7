/*
 * Shows a live camera preview on a SurfaceView. The constructor registers the view as its own
 * surface callback. Once the surface exists, it attaches the camera passed to the constructor,
 * tunes the focus mode and preview size, and starts the preview. When the surface changes, the
 * view resizes itself to the display width with a 4:3 height. When the surface is destroyed, it
 * stops and releases the camera, after which a new surface only logs that the camera is
 * unavailable.
 */
package com.melroren.android.lease.uiview;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview 显示
 */

public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    private SurfaceHolder holder;
    /**
     * Set to null once released in surfaceDestroyed; surfaceCreated then does nothing but log.
     */
    private Camera camera;
    private final Context context;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.context = context;
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer surface type, which older platform versions require for a camera preview
        // surface.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            Log.d(TAG, "the camera is unavalible!");
        } else {
            try {
                // The display must be attached before startPreview; configureCamera runs in
                // between so preview size and focus are applied before frames flow.
                camera.setPreviewDisplay(holder);
                configureCamera();
                camera.startPreview();
            } catch (IOException e) {
                // A failed attach only prints the trace, and the preview is not started.
                e.printStackTrace();
            }
        }

    }

    private void configureCamera() {
        // Configure camera params
        Camera.Parameters parameters = camera.getParameters();
        // A focus mode the camera does not list makes setParameters throw; a fixed-focus camera
        // keeps its own.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Pick the supported preview size closest to the screen size
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Deviation is the sum of the width and height differences. On a 1080x1920 display,
        // 1920x1080 scores 840+840=1680 and 1280x720 scores 200+1200=1400, so 1280x720 wins. With
        // strict "<", a tie keeps the earlier list entry.
        int minSizeDeviation = Integer.MAX_VALUE;
        Camera.Size bestSize = null;
        Camera.Size size;
        for (int i = 0; i < sizes.size(); i++) {
            size = sizes.get(i);
            int sizeDeviation = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (sizeDeviation < minSizeDeviation) {
                minSizeDeviation = sizeDeviation;
                bestSize = size;
            }
        }
        // An empty size list leaves the camera's own default preview size.
        if (bestSize != null) {
            parameters.setPreviewSize(bestSize.width, bestSize.height);
        }

        camera.setDisplayOrientation(90);//set the preview image to rotate 90 degrees

        // Nothing above changes the camera until this single call applies the collected
        // parameters.
        camera.setParameters(parameters);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Integer math: a 1080-wide display gives 1440. The w and h reported for the surface are
        // not used.
        int height = width * 4 / 3;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                height);
        // Built as FrameLayout params, for a FrameLayout parent.
        setLayoutParams(lp);
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check keeps a second destroy, or one with no camera, from touching a released
        // camera.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

}
