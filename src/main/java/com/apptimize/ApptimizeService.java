package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The library's own service: other processes of the app bind to it to reach the MessengerBroadcaster.
 */
public class ApptimizeService extends Service {
    private static final String TAG = ApptimizeService.class.getSimpleName();

    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before the library sets up its environment there is no controller, so messenger stays
        // null.
        if (Apptimize.environment != null) {
            messenger = Apptimize.environment.getController().getMessenger();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null is the fallback value handed to supplySafely.
        return Dispatcher.supplySafely(TAG, null, new ServiceBinderProvider(this));
    }
}
