/*
 * Drives and reads the main screen through its views. Note names are the texts of noteView's
 * children in order. Paste goes through the system clipboard and the Paste button, whose click
 * runs its listener even when the button is disabled.
 */
package com.lorvilio.whistlenote;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the tests read off and do on the screen, as a user would. */
final class Screen {

  static List<String> notes(Activity activity) {
    ViewGroup noteView = activity.findViewById(R.id.noteView);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < noteView.getChildCount(); i++) {
      // Every child must be a TextView, buttons included, or the cast throws.
      names.add(((TextView) noteView.getChildAt(i)).getText().toString());
    }
    return names;
  }

  static void setClip(Activity activity, String text) {
    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("notes", text));
  }

  static void paste(Activity activity, String text) {
    setClip(activity, text);
    activity.findViewById(R.id.bPaste).performClick();
  }

  /** The shown view whose text is the given one, or null. */
  static TextView withText(View view, String text) {
    // Searches depth-first, checking a view before its children and earlier children first; the
    // text must match exactly.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = withText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
