/*
 * Tests saving notes as MIDI. The first test goes from the Save button through the confirmation
 * dialog and the create-document request to the file, which is read back with javax.sound.midi. It
 * then makes a second save that skips the dialog and fails while writing. The other test checks
 * the writer classes alone.
 */
package com.lorvilio.whistlenote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import lib.midi.writer.MidiScore;
import lib.midi.writer.NoteTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveMidiTest {

  /** "On|Off note@tick" for each note event of the file's only track. */
  private static List<String> noteEvents(File file, int resolution) throws Exception {
    Sequence sequence = MidiSystem.getSequence(file);
    assertEquals(resolution, sequence.getResolution());
    assertEquals(1, sequence.getTracks().length);
    List<String> events = new ArrayList<>();
    for (int i = 0; i < sequence.getTracks()[0].size(); i++) {
      MidiEvent event = sequence.getTracks()[0].get(i);
      if (event.getMessage() instanceof ShortMessage) {
        ShortMessage message = (ShortMessage) event.getMessage();
        String kind = message.getCommand() == ShortMessage.NOTE_ON ? "On " : "Off ";
        events.add(kind + message.getData1() + "@" + event.getTick());
      }
    }
    return events;
  }

  private static Intent nextCreateDocument(Activity activity) {
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    assertEquals(211, started.requestCode);
    return started.intent;
  }

  @Test
  public void saveWritesOneMidiNotePerNote() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    MainActivity activity = AppHost.<MainActivity>launch().get();
    Screen.paste(activity, "C4\nE4\nG4");
    activity.findViewById(R.id.bSave).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets queued main-looper work run, so the document request has been started before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent request = nextCreateDocument(activity);
    assertEquals("audio/midi", request.getType());

    File file = File.createTempFile("saved", ".mid");
    // Answers the request as the document picker would, with a file Uri for the activity to write
    // to.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("File saved", ShadowToast.getTextOfLatestToast());
    // At resolution 480, notes start one quarter note apart from tick 480, and each lasts 120
    // ticks, a sixteenth.
    assertEquals(Arrays.asList("On 60@480", "Off 60@600", "On 64@960", "Off 64@1080",
        "On 67@1440", "Off 67@1560"), noteEvents(file, 480));

    // The dialog count must not grow, because a second save goes straight to the document request.
    int dialogs = ShadowDialog.getShownDialogs().size();
    activity.findViewById(R.id.bSave).performClick();
    Intent second = nextCreateDocument(activity);
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

    Uri full = Uri.parse("content://documents/full.mid");
    // Every byte written to this Uri throws, so the save fails and the toast must carry the
    // exception's message.
    shadowOf(activity.getContentResolver()).registerOutputStream(full, new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("No space left");
      }
    });
    shadowOf(activity).receiveResult(second, Activity.RESULT_OK, new Intent().setData(full));
    assertEquals("Sorry, cannot save: No space left", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void writerOrdersEventsAndWritesLongDeltaTimes() throws Exception {
    NoteTrack track = new NoteTrack();
    // Notes are added out of order and must come out by tick. The 700-tick gap from 300 to 1000
    // needs two bytes, 0x85 0x3C.
    track.addNote(1, 60, 100, 1000, 300);
    track.addNote(1, 62, 100, 200, 100);
    File file = File.createTempFile("writer", ".mid");
    new MidiScore(96, Arrays.asList(track)).writeTo(file);
    assertEquals(Arrays.asList("On 62@200", "Off 62@300", "On 60@1000", "Off 60@1300"),
        noteEvents(file, 96));
  }
}
