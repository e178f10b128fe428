/*
 * The start of the program. Robolectric is the Android host here: this launches PSEngine through
 * its activity controller with the device state that a user has (external storage mounted and
 * allowed, a Wi-Fi network, free space) and prints the screen it reaches. With -Dobb=present it
 * first puts the expansion files of the expected size in place, does the display's part (surface
 * created, sized, one frame) and prints what the engine stand-in received.
 * Run: mvn -B test -Dtest=Launcher [-Dobb=present]   (not a test: mvn -B test leaves it out)
 */
package com.ixrator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrator.polda5cze.R;
import com.ixrator.psengine.PSEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);

        if ("present".equals(System.getProperty("obb"))) {
            File dir = new File(storage, "Android/obb/" + app.getPackageName());
            dir.mkdirs();
            int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            File main = new File(dir, "main." + version + "." + app.getPackageName() + ".obb");
            try (RandomAccessFile file = new RandomAccessFile(main, "rw")) {
                file.setLength(app.getResources().getInteger(R.integer.main_obb_size));
            }
            System.out.println("Expansion file in place: " + main + " (" + main.length() + " bytes)");
        }

        PSEngine activity = Robolectric.buildActivity(PSEngine.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        Object surface = ReflectionHelpers.getField(activity, "glSurface");
        if (surface != null) {
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
            renderer.onDrawFrame(null);
        }

        System.out.println("Screen:");
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
        if (surface != null) {
            System.out.println("Engine stand-in: nativeInit" + ShadowPSEngineRenderer.initArguments
                    + ", nativeResize" + java.util.Arrays.toString(ShadowPSEngineRenderer.size)
                    + ", calls " + ShadowPSEngineRenderer.calls);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof GLSurfaceView) {
            System.out.println("  (GL surface of the engine)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
