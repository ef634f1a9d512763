package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A point of a bound view tree: its state, its path, its descendants and its JSON form.
 */
public interface BoundElement {
    BindingState getState();

    List<PathElement> getPath();

    /**
     * Fills the set passed in rather than returning a new one.
     */
    void gatherNodes(Set<BoundElement> set);

    void refreshIfNeeded(boolean includeDetached, Set<BoundElement> set);

    JSONObject toJson();
}
