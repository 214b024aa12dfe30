/*
 * Robolectric tests of the main screen as launched through AppHost. They check the Record button's
 * label and icon, the settings menu item, and an empty note list with every editing button
 * disabled. They also check the microphone permission flow, where a denial shows a message whose
 * OK button finishes the activity.
 */
package com.lorvilio.whistlenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Test
  public void startShowsAnEmptyListAndDisabledEditButtons() throws Exception {
    MainActivity activity = AppHost.<MainActivity>launch().get();
    Button record = activity.findViewById(R.id.bRecord);
    assertEquals("Record", record.getText().toString());
    // The shadow gives back the resource id the drawable was created from. Index 0 of the relative
    // compound drawables is the start one.
    assertEquals(R.drawable.ic_microphone,
        shadowOf(record.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
    assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuSettings));
    assertTrue(Screen.notes(activity).isEmpty());
    for (int id : new int[] {R.id.bOctDown, R.id.bOctUp, R.id.bShiftDown, R.id.bShiftUp,
        R.id.bCopy, R.id.bPaste, R.id.bClear, R.id.bSave}) {
      assertFalse(activity.findViewById(id).isEnabled());
    }
  }

  @Test
  public void deniedMicrophoneEndsTheAppOnOk() throws Exception {
    MainActivity activity = AppHost.<MainActivity>launch().get();
    View window = activity.getWindow().getDecorView();
    // With no permission granted, launching alone shows the explanation and requests the
    // permission with code 42, which the result below must carry.
    assertNotNull(Screen.withText(window, activity.getString(R.string.needMicrophonePermission)));
    assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);

    activity.onRequestPermissionsResult(42, new String[] {"android.permission.RECORD_AUDIO"},
        new int[] {PackageManager.PERMISSION_DENIED});
    // Runs the main looper's pending work, so whatever the result handler queued has happened
    // before the screen is searched.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(Screen.withText(window, activity.getString(R.string.MicrophonePermissionDenied)));
    assertFalse(activity.isFinishing());
    Screen.withText(window, "OK").performClick();
    assertTrue(activity.isFinishing());
  }
}
