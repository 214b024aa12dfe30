/*
 * Records audio, turns detected pitches into a row of note buttons, and lets the user play, shift,
 * delete, duplicate, copy, paste and export the notes as MIDI. An AudioRecorder fills audioQueue,
 * and a Handler loop on the main thread polls it every 5 ms, passes a slice of each chunk to the
 * PitchTracker, draws the peak on the SpectrumView and adds a button for each new note. Every edit
 * changes the tracker in notes, and refreshNoteList then rebuilds the buttons and sounds. onStart
 * loads preferences and starts the loop, onResume rebuilds the list, and onPause and onStop stop
 * recording.
 */
package com.lorvilio.whistlenote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import lib.midi.writer.MidiScore;
import lib.midi.writer.NoteTrack;
import logging.Log;

public class MainActivity extends AppCompatActivity {

  /**
   * Note whose button was long-pressed; set in onCreateContextMenu, then read and cleared in
   * onContextItemSelected.
   */
  private Note selectedNote;
  private final int[] bounds = {250, 3000}; //Hz
  /**
   * Both bounds are divided by the same step given to PitchTracker and truncated, so 250 gives 11
   * and 3000 gives 139, and the update loop copies samples 11 through 138, 128 values per chunk.
   */
  private final int[] range = {(int)(bounds[0] / 21.533203125), (int)(bounds[1] / 21.533203125)};
  
  /**
   * Null whenever no recording runs; the record button label, the update loop, onPause and onStop
   * all test this.
   */
  private AudioRecorder recorder = null;
  private ClipboardManager clipboard;
  /**
   * Kept in a field so onPause removes the same listener instance that onResume added.
   */
  private ClipboardManager.OnPrimaryClipChangedListener clipListener;

  private SpectrumView spectrumView;
  private FlowLayout noteView;
  private ScrollView scrollView;

  /**
   * Read in loadPreferences and passed with every load and play call on soundBank.
   */
  private byte instrument;
  private double sensitivity;

  /**
   * Capacity 100, shared with the AudioRecorder created in recordButtonClick, drained by the
   * update loop and cleared on each record toggle.
   */
  private ArrayBlockingQueue<SampleBuffer> audioQueue;

  /**
   * Created anew in each onStart and released in onStop.
   */
  private NotePlayer soundBank;
  /**
   * Holds the note list; replaced as a whole by onRestoreInstanceState.
   */
  private PitchTracker notes;
  /** Runs the update loop; onStop removes the loop and onStart posts it again. */
  private final Handler handler = new Handler();

  /**
   * Streams src into out in 1 KB blocks until read reports end of file, and closes only the input,
   * leaving out to the caller.
   */
  public static void copyFile(File src, OutputStream out) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      in.close();
    }
  }

  private void saveToMidi(OutputStream destStream) throws IOException {
    Log.info("saveToMidi");
    NoteTrack notesTrack = new NoteTrack();
    // One note every 480 ticks, each lasting 120 ticks
    long t = 0;
    for (Note n: notes.getNotes()) {
      // t is incremented before use, so the first note starts at tick 480 and the second at 960;
      // the first and third arguments are the same for every note.
      notesTrack.addNote(0, n.getNumber(), 100, t += 480, 120);
    }

    List<NoteTrack> tracks = new ArrayList<>();
    tracks.add(notesTrack);
    MidiScore score = new MidiScore(480, tracks);

    try {
      // MidiScore.writeTo is given a File, so the score goes to a temp file whose bytes copyFile
      // then moves to the destination stream.
      File f = File.createTempFile("whistle", "midi");
      score.writeTo(f);
      // The destination is closed and the temp file deleted even when copying fails.
      try {
        copyFile(f, destStream);
      } finally {
        f.delete();
        destStream.close();
      }
    } catch (IOException e) {
      System.err.println(e);
      // The caller shows the failure instead of "File saved".
      throw e;
    }
  }
  /**
   * Opens the system picker to create a file; the chosen Uri comes back in onActivityResult under
   * request code 211.
   */
  private void startCreateDocument(String contentType, String filename) {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(contentType);
    intent.putExtra(Intent.EXTRA_TITLE, filename);
    startActivityForResult(intent, 211);
  }

  /**
   * Returns true only when RECORD_AUDIO is already granted; otherwise it shows a hint, starts the
   * request with code 42, which onRequestPermissionsResult answers, and returns false, so the
   * caller must run again after the grant.
   */
  private boolean checkAudioPermission() {
    Log.info("checkAudioPermission");
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      Snackbar
          .make(findViewById(R.id.mainWindow), R.string.needMicrophonePermission, Snackbar.LENGTH_LONG)
          .show();
      // Permission is not granted
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.RECORD_AUDIO},
          42);
      return false;
    } else {
      // Permission has already been granted
      return true;
    }
  }

  /**
   * Preferences are stored as strings, and each unparsable value is rewritten to its default. This
   * must run after notes exists, since it sets the tracker threshold.
   */
  private void loadPreferences(){
    Log.info("loadPreferences");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    try {
      instrument = Byte.parseByte(prefs.getString("pref_instrument", "1"));
    } catch (NumberFormatException e) {
      editor.putString("pref_instrument", "1").apply();
      instrument = 1;
    }
    try {
      sensitivity = Double.parseDouble(prefs.getString("pref_sensitivity", "1.5"));
      notes.setThreshold(sensitivity);
    } catch (NumberFormatException e) {
      editor.putString("pref_sensitivity", "1.5").apply();
      notes.setThreshold(1.5);
    }

    String mode = prefs.getString("pref_note_system", "notes_CDE");
    switch (mode) {
      case "notes_CDE":
        String notesCDE[] = getResources().getStringArray(R.array.notes_CDE);
        Note.setNoteNames(notesCDE);
        break;
      case "notes_DoReMi":
        String notesDoReMi[] = getResources().getStringArray(R.array.notes_DoReMi);
        Note.setNoteNames(notesDoReMi);
        break;
      // An unknown system is stored back as notes_CDE, but the note names already set stay
      // unchanged until the next load.
      default:
        editor.putString("pref_note_system", "notes_CDE").apply();
        break;
    }
  }

  /**
   * Enables Paste only if the clipboard text parses as notes, using a throwaway tracker so the
   * real one is untouched; any exception, including a missing clip or missing text, disables the
   * button.
   */
  private void updatePasteState() {
    Log.info("Checking Paste state");
    PitchTracker testNotes = new PitchTracker(100, 1000, null, 0);
    try {
      testNotes.loadNotes(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
      findViewById(R.id.bPaste).setEnabled(true);
    } catch (Exception e) {
      findViewById(R.id.bPaste).setEnabled(false);
    }
  }

  private void addNoteButton(Note note) {
    Log.info("addNoteButton %s", note);
    View view;
    view = LayoutInflater.from(this).inflate(R.layout.note_button, noteView, false);
    Button b = view.findViewById(R.id.noteButton);
    String octave = String.valueOf(note.getOctave());

    // The spans start after the name, so for name "C" and octave 4 the text "C 4" shows " 4"
    // smaller and in the muted accent color.
    SpannableString text = new SpannableString(note.getName() + " " + octave);
    text.setSpan(new RelativeSizeSpan(0.75f), note.getName().length(), text.length(), 0);
    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccentMuted)), note.getName().length(), text.length(), 0);
    b.setText(text);
    // The tag carries the Note to the click listener and to onCreateContextMenu.
    b.setTag(note);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Note n = (Note) v.getTag();
        soundBank.play(n, instrument);
      }
    });
    // Preloads the sound before the first click plays it.
    soundBank.load(note, instrument);
    registerForContextMenu(b);
    noteView.addView(view);
  }

  /**
   * Rebuilds every button from the tracker's list; all sounds are unloaded first and reloaded one
   * per button by addNoteButton.
   */
  private void refreshNoteList() {
    Log.info("refreshNoteList");
    noteView.removeAllViewsInLayout();
    scrollView.invalidate();
    soundBank.unloadAll();
    for (Note n: notes.getNotes()) {
      addNoteButton(n);
    }
    updateButtonState();
  }

  /**
   * Also refreshes the paste state; called after every change to recording or to the note list.
   */
  private void updateButtonState() {
    Log.info("updateButtonState");
    Button recordButton = findViewById(R.id.bRecord);
    int icon;
    if (recorder == null) {
      recordButton.setText(R.string.buttonRecordStart);
      icon = R.drawable.ic_microphone;
    }
    else {
      recordButton.setText(R.string.buttonRecordStop);
      icon = R.drawable.ic_stop;
    }
    recordButton.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);

    boolean notesExist = ! notes.getNotes().isEmpty();
    findViewById(R.id.bOctDown).setEnabled(notesExist);
    findViewById(R.id.bOctUp).setEnabled(notesExist);
    findViewById(R.id.bShiftDown).setEnabled(notesExist);
    findViewById(R.id.bShiftUp).setEnabled(notesExist);
    findViewById(R.id.bCopy).setEnabled(notesExist);
    findViewById(R.id.bClear).setEnabled(notesExist);
    findViewById(R.id.bSave).setEnabled(notesExist);

    updatePasteState();
  }

  /**
   * Runs on the main thread through handler; onStart starts it and onStop removes it, so only one
   * loop is pending at a time.
   */
  private void startUpdateLoop() {
    Log.info("startUpdateLoop");
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          // poll never blocks; a chunk taken while recorder is null is dropped.
          SampleBuffer chunk = audioQueue.poll();
          if (recorder != null) {
            if (chunk != null) {
              double[] inputBuffer = Arrays.copyOfRange(chunk.getSamples(), range[0], range[1]);

              int peak = notes.findPeak(inputBuffer);
              spectrumView.pushSample(peak);

              // When the tracker reports a new note, a button is appended, and the scroll is
              // posted so it runs after the new view is laid out.
              if (notes.onPitch(peak)) {
                addNoteButton(notes.getLastNote());
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                  }
                });
              }
            }
          }
        }

        finally {
          // Reposting in finally keeps the loop alive even if a step above throws.
          handler.postDelayed(this, 5);
        }
      }
    }, 5);
  }

  public void clearButtonClick(View view) {
    Log.info("clearButtonClick");
    new AlertDialog.Builder(this)
        .setTitle("Delete")
        .setMessage("Do you really want to delete all notes?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.yesDelete, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Clears the tracker, the buttons and the spectrum trace together so they stay in
            // step.
            notes.reset();
            noteView.removeAllViews();
            spectrumView.clear();
            updateButtonState();
          }})
        .setNegativeButton(android.R.string.no, null).show();
  }

  public void copyNotes(View view) {
    Log.info("copyNotes %s", view.getTag());
    if(clipboard != null) {
      // Copies the tracker's text form, the same form that pasteNotes and updatePasteState parse
      // back.
      ClipData data = ClipData.newPlainText("notes", notes.toText());
      clipboard.setPrimaryClip(data);
      Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    // Only the create-document result is handled, and a cancelled picker does nothing; any save
    // error, including one rethrown by saveToMidi, shows a toast instead of the success message.
    if (resultCode == Activity.RESULT_OK && requestCode == 211) {
      try {
        saveToMidi(getContentResolver().openOutputStream(resultData.getData()));
        Toast.makeText(this, "File saved", Toast.LENGTH_LONG).show();
      } catch (Exception e) {
        Toast.makeText(this, "Sorry, cannot save: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Log.info("onContextItemSelected %s", item.toString());
    if (selectedNote == null) {super.onContextItemSelected(item);}
    List<Note> noteList = notes.getNotes();

    // Item ids are the string resource ids that onCreateContextMenu used when adding the items.
    switch (item.getItemId()) {
      case R.string.DeleteNote:
        noteList.remove(selectedNote);
        break;

      case R.string.ShiftUp:
        // onCreateContextMenu offers ShiftUp only below 127 and ShiftDown only above 0, so the
        // byte stays within 0 to 127.
        selectedNote.setNumber((byte)(selectedNote.getNumber() + 1));
        break;

      case R.string.ShiftDown:
        selectedNote.setNumber((byte)(selectedNote.getNumber() - 1));
        break;

      case R.string.DuplicateNote:
        // The copy is inserted at the original's index, so it lands just before it; in [A, B],
        // duplicating B gives [A, B', B].
        int idx = noteList.indexOf(selectedNote);
        if (idx < 0){idx = 0;}
        noteList.add(idx, selectedNote.copy());
        break;

      default:
        return super.onContextItemSelected(item);
    }

    refreshNoteList();
    selectedNote = null;
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.info("onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
      @Override
      public void onPrimaryClipChanged() {
        updatePasteState();
      }
    };

    // Bounded queue that the recorder created later in recordButtonClick shares.
    audioQueue = new ArrayBlockingQueue<>(100);

    // sensitivity is still 0 here; loadPreferences in onStart sets the real threshold afterwards.
    notes = new PitchTracker(3000, 21.533203125, range, sensitivity);

    // Asks for the microphone at startup; the result is ignored here, and recordButtonClick checks
    // again.
    checkAudioPermission();

    spectrumView = findViewById(R.id.spectrumView);
    noteView = findViewById(R.id.noteView);
    scrollView = findViewById(R.id.scrollView);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    Log.info("onCreateContextMenu %s", view.getTag());
    super.onCreateContextMenu(menu, view, menuInfo);
    selectedNote = (Note) view.getTag();
    menu.setHeaderTitle(selectedNote.toString());
    if (selectedNote.getNumber() < 127) menu.add(Menu.NONE, R.string.ShiftUp, Menu.NONE, R.string.ShiftUp);
    if (selectedNote.getNumber() > 0) menu.add(Menu.NONE, R.string.ShiftDown, Menu.NONE, R.string.ShiftDown);
    menu.add(Menu.NONE, R.string.DeleteNote, Menu.NONE, R.string.DeleteNote);
    menu.add(Menu.NONE, R.string.DuplicateNote, Menu.NONE, R.string.DuplicateNote);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.info("onCreateOptionsMenu");
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.settings, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.info("onOptionsItemSelected");
    int id = item.getItemId();
    if (id == R.id.menuSettings) {
      Intent settingsIntent = new Intent(this, SettingsActivity.class);
      // Request code 43 is not matched in onActivityResult; preferences are read by
      // loadPreferences in onStart.
      startActivityForResult(settingsIntent, 43);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    Log.info("onPause");
    // Recording stops whenever the activity leaves the foreground.
    if (recorder != null) {
      recorder.stop();
      recorder = null;
    }
    clipboard.removePrimaryClipChangedListener(clipListener);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    Log.info("onRequestPermissionsResult");
    // A denied microphone request shows a message that stays until OK, which closes the activity.
    if (requestCode == 42) {
      if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        Snackbar sb = Snackbar.make(findViewById(R.id.mainWindow), R.string.MicrophonePermissionDenied, Snackbar.LENGTH_INDEFINITE);
        sb.setAction(android.R.string.ok, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            finish();
          }
        });
        sb.setActionTextColor(Color.RED);
        sb.show();
      }
    }
    if (requestCode == 44) {
      if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        Snackbar sb = Snackbar.make(findViewById(R.id.mainWindow), R.string.WritePermissionDenied, Snackbar.LENGTH_INDEFINITE);
        sb.setActionTextColor(Color.RED);
        sb.show();
      }
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.info("onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the tracker saved in onSaveInstanceState; this runs after onStart, so the
    // setThreshold call in loadPreferences went to the tracker being replaced.
    PitchTracker noteHolder = (PitchTracker) savedInstanceState.getSerializable("noteAccum");
    if (noteHolder != null) {
      notes = noteHolder;
      refreshNoteList();
    }
  }

  @Override
  protected void onResume() {
    Log.info("onResume");
    super.onResume();
    // Paired with the removal in onPause.
    clipboard.addPrimaryClipChangedListener(clipListener);
    refreshNoteList();
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    Log.info("onSaveInstanceState");
    super.onSaveInstanceState(savedState);
    savedState.putSerializable("noteAccum", notes);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.info("onStart");
    // A new player is needed because onStop releases the old one; loadPreferences runs before the
    // loop starts and before onResume rebuilds buttons with the loaded instrument.
    soundBank = new NotePlayer(getAssets());
    loadPreferences();
    updateButtonState();
    startUpdateLoop();
  }

  @Override
  protected void onStop() {
    Log.info("onStop");
    if (recorder != null) {
      recorder.stop();
      recorder = null;
    }
    // Removes the update loop posted in onStart, including its pending self-repost.
    handler.removeCallbacksAndMessages(null);
    soundBank.release();
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Log.info("onWindowFocusChanged");
    super.onWindowFocusChanged(hasFocus);
    // Rechecks the paste state each time the window regains focus.
    if (hasFocus)
      updatePasteState();
  }

  /**
   * Any failure reading or parsing the clipboard shows cannotPaste; on success the buttons are
   * rebuilt from the loaded notes.
   */
  public void pasteNotes(View view) {
    Log.info("pasteNotes %s", view.getTag());
    try {
      String clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
      notes.loadNotes(clipText);

      refreshNoteList();
      Toast.makeText(this, R.string.pasted, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      Toast.makeText(this, R.string.cannotPaste, Toast.LENGTH_SHORT).show();
    }
  }

  public void recordButtonClick(View view) {
    Log.info("recordButtonClick");
    // Chunks left from the previous session are dropped both when starting and when stopping.
    audioQueue.clear();
    if (recorder != null) {
      recorder.stop();
      recorder = null;
      Log.info( Arrays.toString( spectrumView.getSpectrum() ) );
      Log.info( notes.getNotes().toString() );
    }
    else {
      // Without permission nothing starts, and the user taps again after granting.
      if (!checkAudioPermission()) { return; }
      if (recorder == null) {

        try {
          // If construction throws, recorder stays null and updateButtonState keeps the button in
          // its start state.
          recorder = new AudioRecorder(44100, 4096, audioQueue);
        } catch (RuntimeException e) {
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    }
    updateButtonState();
  }

  public void saveButtonClick(View view) {
    Log.info("saveButtonClick");
    // Name from the current time in yyyy-MM-dd_HH-mm form plus ".mid", offered as the default
    // title in the picker.
    final String filename = DateFormat.format("yyyy-MM-dd_HH-mm", new Date()).toString() + ".mid";

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    // The dialog shows only while the stored flag is 1: the first click stores 0, so later clicks
    // skip it. An unparsable flag leaves showWarning at 1, so the dialog shows once more before 0
    // is stored.
    byte showWarning = 1;
    try {
      showWarning = Byte.parseByte(prefs.getString("show_warning", "1"));
      editor.putString("show_warning", "0").apply();
    } catch (NumberFormatException e) {
      editor.putString("show_warning", "0").apply();
    }

    if (showWarning == 1) {
      new AlertDialog.Builder(this)
          .setTitle("Warning")
          .setMessage("This MIDI file will not contain durations and pauses between notes, so it is pretty useless in its current form. We recommend importing it into a MIDI editor and editing it.")
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The picker opens only after OK is pressed.
              startCreateDocument("audio/midi", filename);
            }
          })
          .show();
    }

    else {
      startCreateDocument("audio/midi", filename);
    }
  }

  /**
   * The button tag holds the semitone count as text; a non-numeric tag is logged and ignored, and
   * 0 does nothing.
   */
  public void shiftUpDown(View view) {
    Log.info("shiftUpDown %s", view.getTag());
    int semitones;
    try {
      semitones = Integer.parseInt(view.getTag().toString());
    } catch (NumberFormatException e) {
      Log.warn("Incorrect button tag: %s", view.getTag().toString());
      return;
    }

    if (semitones != 0) {
      boolean canShift = true;
      // Every note is checked before any changes, so the shift is all or nothing; with notes 60
      // and 120, a shift of 12 would make 132, above 127, so neither moves and a toast is shown.
      for (Note n : notes.getNotes()) {
        int tmp = n.getNumber() + semitones;
        if (tmp < 0 || tmp > 127) {
          canShift = false;
          break;
        }
      }
      if (!canShift) {
        Toast.makeText(this, R.string.cannotShift, Toast.LENGTH_LONG).show();
      } else {
        for (Note n : notes.getNotes()) {
          n.setNumber((byte)(n.getNumber() + semitones));
        }
        refreshNoteList();
      }
    }
  }

}
