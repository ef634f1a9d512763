package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A point of a bound view tree: its state, its path, its descendants and its JSON form.
 */
public interface ExperimentContainer {
    BindingState getState();

    List<ComparableValue> getPath();

    void gatherNodes(Set<ExperimentContainer> set);

    void refreshIfNeeded(boolean fromRecycler, Set<ExperimentContainer> set);

    JSONObject toJson();
}
