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
        int logLevel = SdkController.logLevel;

        // while logLevel is non-zero every case falls through to the next one
        switch (this.msg.what) {
            case 1: {
                this.handler.dispatcher.handleStop(msg);
                if (logLevel == 0) {
                    break;
                }
            }

            case 2: {
                this.handler.dispatcher.sendMessage(this.msg);
                if (logLevel == 0) {
                    break;
                }
            }

            case 4: {
                this.handler.dispatcher.pause();
                if (logLevel == 0) {
                    break;
                }
            }

            case 3: {
                if (this.handler.dispatcher.service == null) {
                    return;
                }

                if (this.msg.arg1 != 0) {
                    this.handler.dispatcher.service.start();
                    if (logLevel == 0) {
                        break;
                    }
                }

                this.handler.dispatcher.service.stop();
                if (logLevel == 0) {
                    break;
                }
            }

            case 5: {
                this.handler.dispatcher.closed = true;
                Apptimize.disable();
                if (logLevel == 0) {
                    break;
                }
            }

            default: {
                this.handler.handleUnknown(this.msg);
            }
        }
    }
}
