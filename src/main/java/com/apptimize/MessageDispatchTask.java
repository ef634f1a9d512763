/*
 * Routes an Android Message by its what code to the handler's owner. Codes 1 through 6 each map to
 * one owner method, and any other code goes to the handler's handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends CompletionCallback {
    final MessageHandler handler;
    final Message msg;

    MessageDispatchTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // For example, what = 5 calls handleRegister with the message, while what = 6 pauses
        // everything without reading the message.
        switch (this.msg.what) {
            case 1: {
                this.handler.owner.dispatchMessage(msg);
                break;
            }
            case 2: {
                this.handler.owner.sendMessage(msg);
                break;
            }
            case 3: {
                this.handler.owner.handleRequest(msg);
                break;
            }
            case 4: {
                this.handler.owner.handleUnregister(msg);
                break;
            }
            case 5: {
                this.handler.owner.handleRegister(msg);
                break;
            }
            case 6: {
                this.handler.owner.pauseAll();
                break;
            }
            // Covers every code outside 1 to 6, including 0 and negative values.
            default: {
                this.handler.handleUnknown(msg);
            }
        }
    }
}
