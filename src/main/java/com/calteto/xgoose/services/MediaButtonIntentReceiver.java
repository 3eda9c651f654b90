/*
 * Turns a media-button broadcast into a toggle-pause start of RadioPlayerService, only on the
 * key-down half of a press and only while the service has an instance.
 */
package com.calteto.xgoose.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN && RadioPlayerService.getInstance() != null) {
            Intent i = new Intent(context, RadioPlayerService.class);
            i.setAction(RadioPlayerService.ACTION_TOGGLE);
            context.startService(i);
        }

        // Every media-button broadcast reaching here is aborted, including key-up events, so
        // lower-priority receivers of this ordered broadcast do not get it.
        abortBroadcast();
    }
}
