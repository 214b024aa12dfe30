/*
 * Stand-in for the phone's microphone (a device), used through @Config(shadows = ...): a
 * Robolectric shadow of AudioRecord that answers a phone's minimum buffer size and hands the
 * recorder, frame by frame and at the recording's pace, the samples given to play(), then silence.
 */
package com.lorvilio.whistlenote;

import android.media.AudioRecord;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowMicrophone {

  private static short[] samples = new short[0];
  private static volatile int position;

  @RealObject private AudioRecord audioRecord;

  public static void play(short[] sound) {
    samples = sound;
    position = 0;
  }

  public static boolean played() {
    return position >= samples.length;
  }

  @Implementation
  protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
    // This size is fixed whatever the rate, channels and format, while a real device's minimum
    // depends on them.
    return 3584;
  }

  @Implementation
  protected int native_start(int syncEvent, int sessionId) {
    return AudioRecord.SUCCESS;
  }

  @Implementation
  protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
    try {
      Thread.sleep(size * 1000L / audioRecord.getSampleRate());
    } catch (InterruptedException e) {
      return AudioRecord.ERROR_DEAD_OBJECT;
    }
    int count = Math.max(0, Math.min(size, samples.length - position));
    System.arraycopy(samples, position, data, offset, count);
    Arrays.fill(data, offset + count, offset + size, (short) 0);
    position += count;
    // Always returns the full size, zero-padded, whatever blocking says.
    return size;
  }
}
