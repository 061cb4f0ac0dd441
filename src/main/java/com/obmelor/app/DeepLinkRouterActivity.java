/*
 * Forwards each intent it receives, at creation or on redelivery, as a copy retargeted at
 * MainActivity with a view action, then closes itself.
 */
package com.obmelor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Routes incoming deep links to MainActivity.
 */
public class DeepLinkRouterActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    forward(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    forward(intent);
  }

  private void forward(Intent intent) {
    Intent forward = new Intent(intent);
    forward.setClass(this, MainActivity.class);
    forward.setAction(Intent.ACTION_VIEW);
    // An existing MainActivity in the task has the activities above it cleared and receives the
    // intent through onNewIntent, not as a new instance.
    forward.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    startActivity(forward);
    finish();
  }
}
