/*
 * Returns the binder of the service's messenger, reading the field again on every get() call.
 */
package com.apptimize;

import android.os.IBinder;

class ServiceBinderProvider extends SafeSupplier<IBinder> {
    final ApptimizeService service;

    ServiceBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
