/*
 * Receives the result of fetching tags: a failure reason, or a named set of tags.
 */
package com.apptimize;

import java.util.Set;

interface TagFetchListener {
    void reportFailure(String reason);
    void reportTags(String tagSetName, Set<String> tags);
}
