package com.apptimize;

import java.util.TimerTask;

class ScheduledTask3 extends TimerTask {

    final MessageQueue queue;

    ScheduledTask3(MessageQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void run() {
        Dispatcher.run(MessageQueue.TAG, new TimerCallback(this));
    }
}
