/*
 * Routes an Android Message by its what code to the handler's dispatcher. The codes cover checksum
 * comparison, call replay, listener start or stop, pause, and closing. Any other code goes to
 * handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class ServiceMessageTask extends CompletionCallback {
    final DispatchHandler handler;
    final Message msg;
    
    ServiceMessageTask(DispatchHandler dispatchHandler, Message message) {
        this.handler = dispatchHandler;
        this.msg = message;
    }
    
    @Override
    public void run() {
        switch (this.msg.what) {
            case 1: {
                this.handler.dispatcher.compareChecksums(msg);
                break;
            }

            case 2: {
                this.handler.dispatcher.replayCall(this.msg);
                break;
            }

            case 4: {
                this.handler.dispatcher.pause();
                break;
            }

            // This case is listed after case 4, but the order of cases in a switch does not change
            // which branch runs.
            case 3: {
                // Without a listener the task ends here, and arg1 is never read.
                if (this.handler.dispatcher.listener == null) {
                    return;
                }

                // Any nonzero arg1, such as 1 or -1, starts the listener; only 0 stops it.
                if (this.msg.arg1 != 0) {
                    this.handler.dispatcher.listener.start();
                    break;
                }

                this.handler.dispatcher.listener.stop();
                break;
            }

            case 5: {
                // The closed flag is set before disable is called.
                this.handler.dispatcher.closed = true;
                Apptimize.disable();
                break;
            }

            default: {
                this.handler.handleUnknown(this.msg);
            }
        }
    }
}
