/*
 * Draws a scrolling trace of peak values on a SurfaceView. pushSample writes each value into a
 * circular int array one slot past the last, and every change redraws the whole surface on the
 * calling thread. surfaceChanged sizes the array to the surface width, so pushSample and clear
 * need the surface to be laid out first. Each column x shows the value at index x as a small
 * square that height above the bottom, and a grey vertical line marks the newest write.
 */
package com.lorvilio.whistlenote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import logging.Log;

public class SpectrumView extends SurfaceView implements SurfaceHolder.Callback {

  private final Paint accentPaint = new Paint();
  private final Paint gridPaint = new Paint();
  private final Paint darkPaint = new Paint();
  private int[] spectrum;
  private int writeIndex = 0;

  public SpectrumView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // register our interest in hearing about changes to our surface
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
    accentPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    darkPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    gridPaint.setColor(0xff666666);
    gridPaint.setStrokeWidth(3.0f);
  }

  private void drawSpectrum() {
    SurfaceHolder holder = getHolder();
    Canvas canvas = holder.lockCanvas();
    try {
      if (canvas != null) {
        int canvasHeight = canvas.getHeight();

        int canvasWidth = canvas.getWidth();
        canvas.drawPaint(darkPaint);
        for (int i = 0; i < canvasWidth; i++) {
          // Values of 3 or less are not drawn, and the loop reads one slot per pixel column,
          // relying on the array being as wide as the surface.
          if (spectrum[i] > 3) {
            canvas.drawRect(i, canvasHeight - spectrum[i], i + 3, canvasHeight - spectrum[i] - 3, accentPaint);
          }
        }
        canvas.drawLine(writeIndex, 0, writeIndex, canvasHeight, gridPaint);
      }
    } finally {
      if (canvas != null) {
        holder.unlockCanvasAndPost(canvas);
      }
    }
  }

  public void clear() {
    Arrays.fill(spectrum, 0);
    writeIndex = 0;
    drawSpectrum();
  }

  void pushSample(int peak) {
    // The index advances before the write, so after clear or a resize the first value lands at
    // index 1; with width 1080, index 1079 is followed by 0.
    writeIndex = (writeIndex + 1) % spectrum.length;
    spectrum[writeIndex] = peak;
    drawSpectrum();
  }

  public int[] getSpectrum() {
    return spectrum;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
                             int height) {
    spectrum = new int[width];
    writeIndex = 0;
    Log.info("View size: (%d x %d)", width, height);
    drawSpectrum();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {}
}
