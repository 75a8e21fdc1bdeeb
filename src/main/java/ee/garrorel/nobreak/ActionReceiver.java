/*
 * Forwards a broadcast's action string to the live playback service; a broadcast with no running
 * service, no intent or no action is dropped.
 */
package ee.garrorel.nobreak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands a notification button's action to the running playback service.
public class ActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PlaybackService service = PlaybackService.live();
    if (service != null && intent != null && intent.getAction() != null) {
      service.pressed(intent.getAction());
    }
  }
}
