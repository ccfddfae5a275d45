/*
 * Broadcast receiver whose onReceive is empty, so any broadcast it receives is ignored.
 */
package com.ixlerel.dev5820.app645061;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
