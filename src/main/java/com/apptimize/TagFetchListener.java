package com.apptimize;

import java.util.Set;

interface TagFetchListener {
    void reportEvent(String customEventName);
    void reportTags(String tagName, Set<String> tags);
}
