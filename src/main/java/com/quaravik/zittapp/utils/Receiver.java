/*
 * Shows a status-bar notification whenever a broadcast reaches this receiver. The intent's
 * "titulo" extra becomes the title and its "mensaje" extra the body.
 */
package com.quaravik.zittapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.quaravik.zittapp.R;

public class Receiver extends BroadcastReceiver {

    // Clase para crear una notificación.

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // BigTextStyle lets a long message expand instead of being cut to one line. Auto-cancel
        // removes the notification when tapped, and the red light blinks 300 ms on, 300 ms off.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(intent.getStringExtra("titulo"))
                .setContentText(intent.getStringExtra("mensaje"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("mensaje")))
                .setLights(Color.RED, 300, 300)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .build();

        // Because the id is always 0, each new broadcast replaces the notification already shown
        // instead of adding another.
        notificationManager.notify(0, notification);
    }


}
