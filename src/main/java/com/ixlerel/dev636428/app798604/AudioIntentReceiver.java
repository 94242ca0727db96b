/*
 * Receives broadcasts and does nothing with them, because onReceive has an empty body.
 */
package com.ixlerel.dev636428.app798604;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // received broadcasts are ignored
    }
}
