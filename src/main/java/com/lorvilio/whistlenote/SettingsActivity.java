/*
 * Shows the settings screen, adding a SettingsFragment into the settings_layout container and
 * making the toolbar's navigation button act as Back.
 */
package com.lorvilio.whistlenote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // After a recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null) {
      getFragmentManager()
          .beginTransaction()
          .add(R.id.settings_layout, new SettingsFragment())
          .commit();
    }

    Toolbar toolbar = findViewById(R.id.settings_toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same effect as the system Back key, which finishes this activity by default.
        onBackPressed();
      }
    });

  }
}
