/*
 * Robolectric tests of turning sound into notes. They run a whole recording through the main
 * screen, with ShadowMicrophone playing a synthetic whistle. They also check the recorder's first
 * frame size, the update loop of a stopped screen, a recorder that cannot start, and NoteConverter
 * and PitchTracker on their own.
 */
package com.lorvilio.whistlenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

  /** Seconds of each frequency in Hz (0 for silence), with a little noise on each tone. */
  private static short[] whistle(double... secondsAndHz) {
    Random noise = new Random(1);
    // Parts are appended in order, and silent parts keep the zeros Arrays.copyOf adds. The seeded
    // Random gives the same noise every run.
    short[] sound = new short[0];
    for (int part = 0; part < secondsAndHz.length; part += 2) {
      int start = sound.length;
      sound = Arrays.copyOf(sound, start + (int) (secondsAndHz[part] * 44100));
      for (int i = start; i < sound.length && secondsAndHz[part + 1] > 0; i++) {
        sound[i] = (short) (8000 * Math.sin(2 * Math.PI * secondsAndHz[part + 1] * i / 44100)
            + noise.nextGaussian() * 100);
      }
    }
    return sound;
  }

  private static void run(long millis) throws InterruptedException {
    // Real time passes for the recording thread, then the main looper's clock moves on by as much
    // so its delayed work runs.
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  @Config(shadows = ShadowMicrophone.class)
  public void whistleBecomesNoteButtons() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // 880 Hz is A5 (81), and 1320 Hz is about 19.02 semitones above A4, so E6 (88), with 0.1 s of
    // silence between.
    ShadowMicrophone.play(whistle(0.5, 880, 0.1, 0, 0.5, 1320));
    MainActivity activity = AppHost.<MainActivity>launch().get();
    Button record = activity.findViewById(R.id.bRecord);

    record.performClick();
    assertEquals("Stop", record.getText().toString());
    assertEquals(R.drawable.ic_stop, shadowOf(record.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
    // Waits until every sample has been handed out, then 300 ms more for the last frames, before
    // pressing Stop.
    while (!ShadowMicrophone.played()) {
      run(20);
    }
    run(300);
    record.performClick();

    assertEquals(Arrays.asList("A 5", "E 6"), Screen.notes(activity));
    SpectrumView spectrum = activity.findViewById(R.id.spectrumView);
    assertTrue(Arrays.stream(spectrum.getSpectrum()).anyMatch(peak -> peak == 30));
    assertEquals("Record", record.getText().toString());
  }

  @Test
  @Config(shadows = ShadowMicrophone.class)
  public void recorderKeepsItsRoundedBufferUnderALargerMaximum() throws Exception {
    ShadowMicrophone.play(whistle(0.1, 880));
    ArrayBlockingQueue<SampleBuffer> frames = new ArrayBlockingQueue<>(100);
    // The second argument, 5000, is above the shadow's minimum of 3584, yet the first frame must
    // still hold 1024 samples.
    AudioRecorder recorder = new AudioRecorder(44100, 5000, frames);
    SampleBuffer first = frames.poll(5, TimeUnit.SECONDS);
    recorder.stop();
    assertEquals(1024, first.getSamples().length);
  }

  @Test
  public void stoppedScreenLeavesNoUpdateLoopBehind() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Two rounds of pause and stop with a restart between. After five idle seconds no task may
    // remain on the main looper.
    AppHost.<MainActivity>launch().pause().stop().restart().resume().pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void recorderThatCannotStartShowsAToast() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    MainActivity activity = AppHost.<MainActivity>launch().get();
    Button record = activity.findViewById(R.id.bRecord);
    // Without ShadowMicrophone, starting fails. The toast must name INSUFFICIENT_BUFFER, and the
    // button must go back to Record.
    record.performClick();
    assertTrue(ShadowToast.getTextOfLatestToast().contains("INSUFFICIENT_BUFFER"));
    assertEquals("Record", record.getText().toString());
  }

  @Test
  public void frequenciesBecomeTheNearestNoteNumber() {
    assertEquals(69, NoteConverter.toNoteNumber(440));
    assertEquals(69, NoteConverter.toNoteNumber(450));
    // 450 Hz is 0.39 semitones above A4 and rounds to 69; 460 Hz is 0.77 above and rounds to 70.
    assertEquals(70, NoteConverter.toNoteNumber(460));
    assertEquals(81, NoteConverter.toNoteNumber(880));
    // 5 Hz gives -9 and 20000 Hz gives 135, both outside 0..127.
    assertEquals(-1, NoteConverter.toNoteNumber(5));
    assertEquals(-1, NoteConverter.toNoteNumber(20000));
  }

  @Test
  public void peaksBelowTheThresholdAreDropped() {
    PitchTracker tracker = new PitchTracker(3000, 21.533203125, new int[] {11, 139}, 1.5);
    assertEquals(2, tracker.findPeak(new double[] {1, 1, 10, 1}));
    assertEquals(-1, tracker.findPeak(new double[] {2, 2, 3, 2}));
  }

  @Test
  public void steadyRunsOfThreeFramesBecomeNotes() {
    PitchTracker tracker = new PitchTracker(3000, 21.533203125, new int[] {11, 139}, 1.5);
    // Two frames of 30 before silence (-1) are too few for a note.
    for (int pitch : new int[] {30, 30, -1}) {
      assertFalse(tracker.onPitch(pitch));
    }
    for (int pitch : new int[] {30, 31, 29}) {
      assertFalse(tracker.onPitch(pitch));
    }
    // 30, 31 and 29 count as one steady run of three, so this silence yields A5.
    assertTrue(tracker.onPitch(-1));
    assertEquals("A 5", tracker.getLastNote().toString());
    for (int pitch : new int[] {50, 50, 50}) {
      assertFalse(tracker.onPitch(pitch));
    }
    // A jump from 50 to 53 also ends a run, giving E6, while the ±1 steps above did not.
    assertTrue(tracker.onPitch(53));
    assertEquals("E 6", tracker.getLastNote().toString());
    assertEquals(2, tracker.getNotes().size());
  }
}
