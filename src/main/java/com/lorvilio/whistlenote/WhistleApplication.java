/*
 * Application subclass whose onCreate only calls the superclass, adding no behaviour of its own.
 */
package com.lorvilio.whistlenote;

import android.app.Application;

public class WhistleApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
  }

}
