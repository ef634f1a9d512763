package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeHolder extends Debug2<String> {
    @Override
    public String get() {
        final AtomicReference<String> value = new AtomicReference<>(null);
        TaskDispatcher.runSync(new ReturnValueTask(this, value));
        return value.get();
    }
}
