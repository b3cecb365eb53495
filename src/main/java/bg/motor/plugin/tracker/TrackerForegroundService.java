/*
 * Android service that keeps a high-importance, ongoing notification up while tracking runs, so
 * the app may keep receiving location in the background. Tracker sends it intents: "start" builds
 * the channel and notification and moves the service to the foreground with the location type, and
 * any other intent removes the notification and stops the service.
 */
package bg.motor.plugin.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class TrackerForegroundService extends Service {
    private static final String TAG = "FG_TRACKER";

    /**
     * A fixed id, so repeated starts replace the same notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 196813502;
    private static final int FOREGROUND_LOCATION_SERVICE_TYPE = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"in fg service onStartCommand");
        if (intent != null) {
            Log.d(TAG, "action:" + intent.getAction());
        }
        // Any other intent, including one with no action and the null intent a START_STICKY
        // restart delivers, removes the notification and stops the service.
        if (intent != null && "start".equals(intent.getAction())) {
            startPluginForegroundService(intent.getExtras());
        }
        else {
            Log.d(TAG,"stopForeground");
            stopForeground(true);
            stopSelf();
        }
        return Service.START_STICKY;
    }

    /**
     * Deletes and recreates the channel on each start. A channel's importance cannot be changed by
     * the app once it exists, so recreating it applies the current settings. A failed delete is
     * only printed.
     */
    private void startPluginForegroundService(Bundle data) {
        Log.d(TAG,"startPluginForegroundService");
        Context context = getApplicationContext();
        Notification notification;
        NotificationChannel notificationChannel;
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        try {
            notificationManager.deleteNotificationChannel("foreground.service.channel");
        } catch (Exception e) {
            e.printStackTrace();
        }

        notificationChannel = new NotificationChannel("foreground.service.channel",
                "Background Services",
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription("Enables background processing.");
        notificationManager.createNotificationChannel(notificationChannel);


        String pkgName = context.getPackageName();
        int resourceId = getResources().getIdentifier("ourIcon", "drawable", pkgName);

        notification = new Notification.Builder(context, "foreground.service.channel")
                .setContentTitle("еРег Автошкола")
                .setContentText("Практически час")
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.btn_star)
                .build();

            Log.d(TAG,"calling foreground api");
            // The three-argument form with a service type needs API 29 or later, and the location
            // type must also be declared for this service in the manifest.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
