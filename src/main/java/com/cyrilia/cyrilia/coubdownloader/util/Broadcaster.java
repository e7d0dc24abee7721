/*
 * Links two components through broadcasts. send posts a "msg" extra under ownId. While registered,
 * the receiver hands the "msg" of intents with action targetId to the listener. register and
 * unregister must be paired, because Android throws when unregistering a receiver that is not
 * registered.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class Broadcaster {

    private Context context;

    private BroadcasterListener broadcasterListener;

    private String ownId;
    private String targetId;

    public Broadcaster(Context context, BroadcasterListener br,String ownId, String targetId)
    {
        this.context = context;
        this.broadcasterListener = br;
        this.ownId = ownId;
        this.targetId = targetId;
    }

    public void register()
    {
        IntentFilter filter = new IntentFilter(targetId);
        context.registerReceiver(receiver,filter);
    }

    public void unregister()
    {
        context.unregisterReceiver(receiver);
    }

    public void send(String msg)
    {
        Intent intent = new Intent(ownId);

        intent.putExtra("msg", msg);

        context.sendBroadcast(intent);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String msg = extras.getString("msg");

                // msg is null when the extras hold no "msg" string.
                broadcasterListener.onMessageReceived(msg);
            }
        }
    };
}
