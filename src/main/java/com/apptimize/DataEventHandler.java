/*
 * Sends EventListener callbacks to the parts of a ViewBindingManager. Updates and clears go to the
 * session buffer, and config responses go to the image manager. WYSIWYG data is run through the
 * dispatcher's runWithActivity, while plain data events are only enqueued as tasks. A reset
 * request resets the manager, and close resets it and then finishes the session buffer.
 */
package com.apptimize;

import org.json.JSONObject;

class DataEventHandler implements EventListener {
    final ViewBindingManager manager;

    private DataEventHandler(ViewBindingManager manager) {
        this.manager = manager;
    }

    @Override // com.apptimize.EventListener
    public void onUpdate(final JSONObject data) {
        this.manager.sessionBuffer.update(data);
    }

    @Override // com.apptimize.EventListener
    public void onClear(final JSONObject data) {
        this.manager.sessionBuffer.clear();
    }

    @Override // com.apptimize.EventListener
    public void onWysiwygData(final JSONObject data) {
        this.manager.dispatcher.runWithActivity(new WysiwygDataTask(this, data));
    }

    @Override // com.apptimize.EventListener
    public void onReset(JSONObject data) {
        this.manager.reset();
    }

    @Override // com.apptimize.EventListener
    public void onData(JSONObject data) {
        this.manager.dispatcher.enqueue(new DataEventTask(this, data));
    }

    @Override // com.apptimize.EventListener
    public void onConfig(JSONObject data) {
        this.manager.imageManager.handleJsonResponse(data);
    }

    @Override // com.apptimize.EventListener
    public void onClosed() {
        this.manager.reset();
        this.manager.sessionBuffer.finish();
    }

    /**
     * The access argument only selects this overload and is not stored.
     */
    DataEventHandler(ViewBindingManager manager, BindingAccess access) {
        this(manager);
    }
}
