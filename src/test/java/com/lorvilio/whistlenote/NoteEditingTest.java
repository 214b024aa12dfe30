/*
 * Robolectric tests of editing the note list through the main screen's menu, transpose, copy,
 * paste and clear buttons, and across recreation, plus the parsing of note text. Notes go in
 * through Screen.paste and are read back as button labels, written with a space before the octave.
 */
package com.lorvilio.whistlenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEditingTest {

  private final ActivityController<MainActivity> controller;
  private final MainActivity activity;

  /**
   * JUnit makes one instance per test, so each test gets a newly launched screen; the controller
   * is kept for recreate().
   */
  public NoteEditingTest() throws Exception {
    controller = AppHost.launch();
    activity = controller.get();
  }

  /** Long-presses the note button and picks the context menu item at the position. */
  private void pickFromNoteMenu(int note, int item) {
    ((ViewGroup) activity.findViewById(R.id.noteView)).getChildAt(note).performLongClick();
    // The menu is an AlertDialog clicked by position. While both shifts are offered, 0 shifts up a
    // semitone, 1 shifts down, 2 deletes and 3 duplicates.
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    items.performItemClick(null, item, item);
  }

  @Test
  public void noteMenuShiftsDeletesAndDuplicates() {
    Screen.paste(activity, "A4\nC5");
    pickFromNoteMenu(0, 0);
    assertEquals(Arrays.asList("A# 4", "C 5"), Screen.notes(activity));
    pickFromNoteMenu(1, 3);
    assertEquals(Arrays.asList("A# 4", "C 5", "C 5"), Screen.notes(activity));
    // A#4 goes back down to A4, then the third note, the copy of C5, is deleted.
    pickFromNoteMenu(0, 1);
    pickFromNoteMenu(2, 2);
    assertEquals(Arrays.asList("A 4", "C 5"), Screen.notes(activity));
  }

  @Test
  public void noteMenuOffersNoShiftOutOfRange() {
    Screen.paste(activity, "G9");
    // G9 is MIDI 127, the top, so the upward shift is left out and position 0 becomes the downward
    // one, giving F#9.
    pickFromNoteMenu(0, 0);
    assertEquals(Arrays.asList("F# 9"), Screen.notes(activity));
  }

  @Test
  public void transposeMovesAllNotesOrNone() {
    Screen.paste(activity, "A4\nG9");
    activity.findViewById(R.id.bShiftDown).performClick();
    assertEquals(Arrays.asList("G# 4", "F# 9"), Screen.notes(activity));
    // Octave up would take F#9 (126) to 138, past 127. So no note moves, not even G#4, and a toast
    // explains why.
    activity.findViewById(R.id.bOctUp).performClick();
    assertEquals(activity.getString(R.string.cannotShift), ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("G# 4", "F# 9"), Screen.notes(activity));
    // Octave down then semitone up: G#4 to G#3 to A3, and F#9 to F#8 to G8.
    activity.findViewById(R.id.bOctDown).performClick();
    activity.findViewById(R.id.bShiftUp).performClick();
    assertEquals(Arrays.asList("A 3", "G 8"), Screen.notes(activity));
  }

  @Test
  public void copyPutsOneLinePerNote() {
    Screen.paste(activity, "A4\nC5");
    activity.findViewById(R.id.bCopy).performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copy has no space before the octave, and every line, the last one too, ends with a
    // newline.
    assertEquals("A4\nC5\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pasteAppendsOnlyTextThatParses() {
    Screen.paste(activity, "A4");
    Screen.setClip(activity, "C4\nE4\nG4");
    // The Paste button's enabled state follows the clipboard: parsable text enables it, while
    // "hello" or an emptied clip disables it.
    assertTrue(activity.findViewById(R.id.bPaste).isEnabled());
    activity.findViewById(R.id.bPaste).performClick();
    assertEquals(Arrays.asList("A 4", "C 4", "E 4", "G 4"), Screen.notes(activity));

    Screen.setClip(activity, "hello");
    assertFalse(activity.findViewById(R.id.bPaste).isEnabled());
    // performClick calls the listener even on a disabled view, so the handler runs and rejects the
    // text without adding any note.
    activity.findViewById(R.id.bPaste).performClick();
    assertEquals(activity.getString(R.string.cannotPaste), ShadowToast.getTextOfLatestToast());
    assertEquals(4, Screen.notes(activity).size());
    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
    assertFalse(activity.findViewById(R.id.bPaste).isEnabled());
  }

  @Test
  public void clearEmptiesNotesAndTraceAfterConfirming() {
    Screen.paste(activity, "A4\nC5");
    SpectrumView spectrum = activity.findViewById(R.id.spectrumView);
    spectrum.pushSample(40);
    activity.findViewById(R.id.bClear).performClick();
    assertEquals(2, Screen.notes(activity).size());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.emptyList(), Screen.notes(activity));
    assertEquals(0, Arrays.stream(spectrum.getSpectrum()).sum());
    assertFalse(activity.findViewById(R.id.bSave).isEnabled());
  }

  @Test
  public void notesSurviveRotation() {
    Screen.paste(activity, "A4\nC5");
    MainActivity recreated = controller.recreate().get();
    assertEquals(Arrays.asList("A 4", "C 5"), Screen.notes(recreated));
  }

  @Test
  public void notesParseByNameAndOneDigitOctave() throws Exception {
    assertEquals(61, new Note("C#4").getNumber());
    // Rejected: no octave, a letter for the octave, G#9 (128, past the MIDI range) and H, which is
    // not a note name.
    for (String text : new String[] {"A", "Ax", "G#9", "H4"}) {
      try {
        new Note(text);
        fail(text);
      } catch (NoteFormatException expected) {
      }
    }
    // A failing loadNotes keeps what was loaded before, and C4 from the bad text is not added
    // either.
    PitchTracker tracker = new PitchTracker(100, 1000, null, 0);
    tracker.loadNotes("A4");
    try {
      tracker.loadNotes("C4\nhello");
      fail();
    } catch (NoteFormatException expected) {
    }
    assertEquals("A4\n", tracker.toText());
  }
}
