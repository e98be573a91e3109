package com.ralnotor.reader.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.urbanairship.push.PushManager;
import com.ralnotor.reader.ui.components.Manager;

/**
 * Receives the push library's broadcasts: a push downloads the messages, an opened notification
 * opens its message in the reader, a finished registration sends the category subscriptions.
 */
public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
            // The download and the message database need the reader's context; without a running
            // reader the messages are downloaded at its next start.
            if (Manager.getInstance().getContext() != null) {
                PushMessageConnection.getInstance().startDownload();
            }
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            String packageName = context.getPackageName();
            // The launcher activity is the flavour's Reader, in the package named by the manifest.
            Intent reader = new Intent();
            reader.setClassName(context, packageName + ".Reader");
            // A receiver's context is not an activity, so Android requires a new task to start one
            // from it.
            reader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The link goes as jump_url data, which both a new reader (onCreate) and a running
            // one (onNewIntent) follow.
            reader.setData(Uri.parse(packageName + "://push?jump_url="
                    + Uri.encode("reader://push/messages/" + intent.getStringExtra(PushManager.EXTRA_PUSH_ID))));
            // The link is percent-encoded inside jump_url: message 42 gives
            // jump_url=reader%3A%2F%2Fpush%2Fmessages%2F42, one parameter value.
            context.startActivity(reader);
        } else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
            // Subscribing needs the reader's context. Without a running reader, the registration
            // is ignored here.
            if (Manager.getInstance().getContext() != null) {
                PushMessageConnection.getInstance().subscribeCategories();
            }
        }
    }
}
