/*
 * A bare activity whose onCreate only runs the superclass setup and sets no layout.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Activity;
import android.os.Bundle;

public class Main3Activity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
