/*
 * Timer task that, when fired, hands the dispatcher a callback wrapping itself under the queue's
 * tag.
 */
package com.apptimize;

import java.util.TimerTask;

class MessageQueueTimerTask extends TimerTask {

    final MessageQueue queue;

    MessageQueueTimerTask(MessageQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public void run() {
        Dispatcher.run(MessageQueue.TAG, new TimerCallback(this));
    }
}
