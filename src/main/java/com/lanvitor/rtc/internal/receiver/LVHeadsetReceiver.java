package com.lanvitor.rtc.internal.receiver;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvitor.rtc.internal.utils.LVAudioUtils;

/**
 * 耳机插拔监听: a wired or Bluetooth headset takes the audio off the speakerphone, and the
 * speakerphone comes back when it goes. The sticky plug state delivered at registration changes
 * nothing, so the route that the app chose stays until a headset comes or goes.
 */
public class LVHeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            LVAudioUtils.setSpeakerphoneOn(context, intent.getIntExtra("state", 0) != 1);
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                LVAudioUtils.setSpeakerphoneOn(context, false);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                LVAudioUtils.setSpeakerphoneOn(context, true);
            }
        }
    }
}
