/*
 * Robolectric tests of the settings: the instrument's effect on tapping a note, changing the note
 * names through SettingsActivity and seeing them on return, and the reset of stored values that
 * cannot be used. Values are written straight to the default SharedPreferences. The main screen is
 * then paused and resumed to pick them up.
 */
package com.lorvilio.whistlenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * This is the store the app reads. commit() writes synchronously, so each value is in place
   * before the restart that follows.
   */
  private final SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  /** Taps the first note button and tells how many sounds SoundPool played for it. */
  private static int playsOfFirstNote(MainActivity activity) {
    ((ViewGroup) activity.findViewById(R.id.noteView)).getChildAt(0).performClick();
    // Reaches MainActivity's private soundBank, its SoundPool and the shadow's private
    // playedSounds by field name, so renaming any of them breaks this count.
    SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "soundBank"), "soundPool");
    return ReflectionHelpers.<List<?>>getField(shadowOf(pool), "playedSounds").size();
  }

  private static void restart(ActivityController<MainActivity> controller) {
    controller.pause().stop().restart().resume();
  }

  @Test
  public void tappingANotePlaysItsInstrumentsSound() throws Exception {
    ActivityController<MainActivity> controller = AppHost.launch();
    Screen.paste(controller.get(), "A4");
    assertEquals(1, playsOfFirstNote(controller.get()));
    // Instrument 74 still plays one sound per tap; instrument 5 plays none.
    prefs.edit().putString("pref_instrument", "74").commit();
    restart(controller);
    assertEquals(1, playsOfFirstNote(controller.get()));
    prefs.edit().putString("pref_instrument", "5").commit();
    restart(controller);
    assertEquals(0, playsOfFirstNote(controller.get()));
  }

  @Test
  public void chosenNoteNamesShowOnReturn() throws Exception {
    ActivityController<MainActivity> main = AppHost.launch();
    Screen.paste(main.get(), "A4\nC5");
    shadowOf(main.get()).clickMenuItem(R.id.menuSettings);
    Intent started = shadowOf(main.get()).getNextStartedActivity();
    // The main screen is stopped as when covered by settings, so it comes back through restart and
    // resume.
    main.pause().stop();

    // After recreate() the settings layout must still hold a single child.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup()
        .recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ((ViewGroup) settings.findViewById(R.id.settings_layout)).getChildCount());
    ListView preferences = settings.findViewById(android.R.id.list);
    // Position 2 opens a list dialog, and its item 1 makes A4 and C5 show as La 4 and Do 5.
    preferences.performItemClick(null, 2, 2);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup toolbar = settings.findViewById(R.id.settings_toolbar);
    // Clicks every ImageButton in the toolbar; one of them must finish the settings activity.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick();
      }
    }
    assertTrue(settings.isFinishing());

    main.restart().resume();
    assertEquals(Arrays.asList("La 4", "Do 5"), Screen.notes(main.get()));
  }

  @Test
  public void unparsableSettingsAreReset() throws Exception {
    // The values are stored as strings but cannot be used, and launching alone must replace all
    // three.
    prefs.edit().putString("pref_instrument", "200").putString("pref_sensitivity", "high")
        .putString("pref_note_system", "Solfege").commit();
    AppHost.launch();
    assertEquals("1", prefs.getString("pref_instrument", null));
    assertEquals("1.5", prefs.getString("pref_sensitivity", null));
    assertEquals("notes_CDE", prefs.getString("pref_note_system", null));
  }
}
