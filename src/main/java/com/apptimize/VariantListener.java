/*
 * Callbacks for variant changes, test participation by id, and named events with data.
 */
package com.apptimize;

import java.util.Map;

public interface VariantListener {

    public void onVariantChanged(VariantInfo bestVariant);

    public void onParticipation(long testId);

    public void onEvent(String eventName, EventType eventType, Map<String, Object> eventData);

}
