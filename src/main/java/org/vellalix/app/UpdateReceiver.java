package org.vellalix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** When backup is enabled, reschedules it and scans immediately on the received broadcast. */
public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // goAsync keeps the broadcast alive while the work runs off the main thread, and finish() in
    // finally always releases it.
    PendingResult result = goAsync();
    Context app = context.getApplicationContext();
    new Thread(() -> {
          try {
            if (Backup.enabled(app)) {
              Backup.schedule(app);
              Backup.scanNow(app);
            }
          } finally {
            result.finish();
          }
        })
        .start();
  }
}
