/*
 * onListen registers a receiver for the update SDK's download-changed broadcasts, and onCancel
 * removes it. For each broadcast the receiver first gives UpdateManager the download and its id,
 * then sends Flutter a map of id, state name and progress. Only one receiver is held at a time, in
 * the receiver field.
 */
package com.baidu.flutterbmrpplugin.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.download.Download;
import com.baidu.flutterbmrpplugin.UpdateManager;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

/**
 * While Flutter listens, passes each download change the SDK broadcasts to the event sink and
 * hands the download to UpdateManager, which pause, resume and cancel need.
 */
public class BmrpEventChannelHandler implements EventChannel.StreamHandler {

    private final Context context;
    private final UpdateManager updateManager;
    private BroadcastReceiver receiver;

    public BmrpEventChannelHandler(Context context, UpdateManager updateManager) {
        this.context = context;
        this.updateManager = updateManager;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Removes the receiver from an earlier listen first, so a second onListen without an
        // onCancel does not leave two receivers sending events.
        onCancel(null);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Download download = (Download) intent.getSerializableExtra(ClientUpdater.EXTRA_DOWNLOAD);
                updateManager.setDownload(download);
                // The download and its id are stored before the event is sent, so a pause, resume
                // or cancel that Flutter sends in reply acts on this download.
                updateManager.setDownloadId(download.getId());

                // The event map's keys are downloadId, state and progress; the state is sent as
                // the enum constant's name.
                HashMap<String, Object> event = new HashMap<>();
                event.put("downloadId", download.getId());
                event.put("state", download.getState().name());
                event.put("progress", download.getProgress());
                events.success(event);
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(context, receiver,
                new IntentFilter(ClientUpdater.ACTION_DOWNLOAD_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCancel(Object arguments) {
        // The null check makes onCancel do nothing when no receiver is registered, as when
        // onListen calls it first.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so that a later onCancel does not unregister the same receiver a second
            // time, which Android rejects.
            receiver = null;
        }
    }
}
