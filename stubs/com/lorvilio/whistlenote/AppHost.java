/*
 * Stand-in for Android's start of the app (the host's part, played here by Robolectric): launch()
 * resolves the manifest's MAIN/LAUNCHER activity, creates and resumes it (WhistleApplication
 * first) and gives SpectrumView its surface size, as Android does. Run alone by the README's start
 * command, it writes a PNG of the main screen to target/ and prints its path; it asserts nothing.
 */
package com.lorvilio.whistlenote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(launcher, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    SurfaceView spectrum = controller.get().findViewById(R.id.spectrumView);
    // Only surfaceChanged is delivered here, with format 0. On Android, surfaceCreated comes first
    // and the real pixel format is passed.
    shadowOf(spectrum).getFakeSurfaceHolder()
        .emitSurfaceChanged(0, spectrum.getWidth(), spectrum.getHeight());
    return controller;
  }

  @Test
  public void start() throws Exception {
    View window = launch().get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File file = new File("target/main-screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Main screen: " + file.getAbsolutePath());
  }
}
