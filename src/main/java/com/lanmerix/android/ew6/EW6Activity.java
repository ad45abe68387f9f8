/*
 * Builds a frame with the engine's GL surface under a full-size border image and keeps the surface
 * hidden until startShowGame reveals it. Each lifecycle callback is forwarded by hand to a
 * LifecycleRegistry, so the billing observer follows this activity. The engine draws on the GL
 * thread through the renderer; purchase results are queued onto that thread, and border changes
 * asked for from other threads are posted to the UI thread. Static accessors give code without a
 * reference the most recently created instance, and Bluetooth results from the enable dialog and
 * the permission request are passed on to mBluetooth.
 */
package com.lanmerix.android.ew6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.lanmerix.Billing.BillingClientLifecycle;
import com.lanmerix.Bluetooth.ecBluetooth;
import com.lanmerix.lib.CallBack;
import com.lanmerix.lib.CheckUpdate;
import com.lanmerix.lib.CheckVersion;
import com.lanmerix.lib.ecApk;
import com.lanmerix.lib.ecNative;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's one activity: hosts the engine's GL view with the border image over it, and owns the
 * parts the engine calls back into (billing, Bluetooth, music, update checks).
 */
public class EW6Activity extends Activity implements LifecycleOwner, CallBack {
    /**
     * Set in onCreate; the static getters return this same reference, typed three ways.
     */
    private static EW6Activity mGameActivity = null;
    public static GLSurfaceView mGLView = null;
    public static int AppVersionCode = 0;
    /** The Bluetooth session the engine drives. */
    public ecBluetooth mBluetooth;

    /**
     * Moves only when the callbacks below call handleLifecycleEvent.
     */
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);
    private ImageView mBorderImage;

    public static Context GetContext() {
        return mGameActivity;
    }

    public static Activity GetActivity() {
        return mGameActivity;
    }

    public static EW6Activity GetGameActivity() {
        return mGameActivity;
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameActivity = this;
        AppVersionCode = new ecApk(this).getVersionCode();

        mGLView = new GLSurfaceView(this);
        // Asks for an OpenGL ES 2.0 context; this must come before setRenderer.
        mGLView.setEGLContextClientVersion(2);
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Runs on the GL thread whenever the surface size changes, including the first
                // time it is laid out.
                ecNativeLib.nativeResize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                ecNativeLib.nativeRender();
            }
        });
        // The game stays hidden until the version check lets it start.
        mGLView.setVisibility(View.INVISIBLE);
        // Added to the frame after the GL view, so it is drawn above it; FIT_XY stretches it to
        // whatever area its margins leave.
        mBorderImage = new ImageView(this);
        mBorderImage.setImageResource(R.drawable.border);
        mBorderImage.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mGLView);
        layout.addView(mBorderImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // The registry is moved to CREATED before the billing observer is added, so the observer
        // is brought up to CREATED as it is added.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        getLifecycle().addObserver(BillingClientLifecycle.getInstance(getApplication()));
        mBluetooth = new ecBluetooth(this);
        // Runs here on the main thread, since ecMusic is a Handler.
        ecNative.InitMusic();

        // This activity is passed in as the CallBack whose startShowGame makes the GL view
        // visible.
        new CheckVersion(this, this);
        CheckVersion.CheckForUpdatesFromServer();
        new CheckUpdate(getApplicationInfo(), AppVersionCode).CheckUpdateFromServer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        mGLView.onResume();
        ecNative.onEnterForeground();
    }

    @Override
    protected void onPause() {
        // Pause work runs before super.onPause, in reverse of onResume, which runs it after super.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        mGLView.onPause();
        ecNative.onEnterBackground();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        mBluetooth.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable request continues the Bluetooth setup; a refusal is ignored
        // here.
        if (requestCode == ecBluetooth.REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            mBluetooth.onBluetoothOpened();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which for ecPermissions' request is fine location;
        // mWillPrepareSession keeps a grant from starting a session nobody asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mBluetooth.mWillPrepareSession) {
            mBluetooth.prepareSession();
        }
    }

    @Override
    public void startShowGame() {
        mGLView.setVisibility(View.VISIBLE);
    }

    public void GooglePurchaseFinished(final int result, final int productId, final String json, final String signature) {
        // The native call runs on the GL thread, the same thread that renders, rather than on the
        // caller's thread.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                ecNativeLib.nativeGooglePurchaseFinished(result, productId, json, signature);
            }
        });
    }

    /** Insets the border image by horizontal on the left and right and by vertical on the top and bottom. */
    public void UpdateImagePosition(final int horizontal, final int vertical) {
        // Posted to the UI thread, since the border's views can change only there. For example,
        // (40, 0) leaves 40 pixels free on the left and right and none above or below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBorderImage.getLayoutParams();
                params.setMargins(horizontal, vertical, horizontal, vertical);
                mBorderImage.setLayoutParams(params);
            }
        });
    }

    public void SetBorderImageVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the image but keeps its place in the layout.
                mBorderImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
