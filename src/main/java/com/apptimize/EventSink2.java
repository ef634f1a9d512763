package com.apptimize;

import java.util.Set;

interface EventSink2 {
    void reportEvent(String customEventName);
    void reportTags(String tagName, Set<String> tags);
}
