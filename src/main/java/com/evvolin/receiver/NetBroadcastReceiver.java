/*
 * Tells every registered listener when a network change broadcast arrives. Listeners are kept in a
 * shared static list that callers add to and remove from themselves.
 */
package com.evvolin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered at runtime for CONNECTIVITY_ACTION (BaseApplication); tells every listener that the
 * network changed.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static and shared, so a listener stays in it until it is removed, across every receiver
     * instance.
     */
    public static final List<NetworkChangeListener> listeners = new ArrayList<>();

    public interface NetworkChangeListener {
        void onNetworkChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Iterates over a copy, so a listener may add or remove itself during the callback without
        // a ConcurrentModificationException.
        for (NetworkChangeListener listener : new ArrayList<>(listeners)) {
            listener.onNetworkChanged();
        }
    }
}
