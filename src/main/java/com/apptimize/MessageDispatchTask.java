package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends CompletionCallback {
    final MessageHandler handler;
    final Message msg;

    MessageDispatchTask(MessageHandler messageHandler, Message message) {
        this.handler = messageHandler;
        this.msg = message;
    }

    @Override
    public void run() {
        int logLevel = SdkController.logLevel;

        // while logLevel is non-zero every case falls through to the next one
        switch (this.msg.what) {
            case 1: {
                this.handler.owner.dispatchMessage(msg);
                if (logLevel == 0) {
                    break;
                }
            }
            case 2: {
                this.handler.owner.sendMessage(msg);
                if (logLevel == 0) {
                    break;
                }
            }
            case 3: {
                this.handler.owner.handleRequest(msg);
                if (logLevel == 0) {
                    break;
                }
            }
            case 4: {
                this.handler.owner.handleUnregister(msg);
                if (logLevel == 0) {
                    break;
                }
            }
            case 5: {
                this.handler.owner.handleRegister(msg);
                if (logLevel == 0) {
                    break;
                }
            }
            case 6: {
                this.handler.owner.pauseAll();
                if (logLevel == 0) {
                    break;
                }
            }
            default: {
                this.handler.handleUnknown(msg);
            }
        }
    }
}
