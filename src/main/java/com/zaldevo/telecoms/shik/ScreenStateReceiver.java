package com.zaldevo.telecoms.shik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainApplication for ACTION_SCREEN_OFF: a ringing call screen goes silent.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && IncomingCallActivity.currentActiviy != null) {
            IncomingCallActivity.currentActiviy.stopRingtone();
        }
    }
}
