package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes that apply below one point of the view tree, with the version of the state they came from.
 * Narrowing by a path element keeps the changes whose path goes on below it; a change whose path ends at the
 * element becomes an action (or a rule fired by its trigger) bound to that element's view.
 */
public class BindingState {
    private final Integer version;
    private List<Change> changes;
    private final List<BoundAction> actions;
    private final List<TriggerRule> rules;

    public static class Change {
        final List<ComparableValue> path;
        final String property;
        final Object value;
        final String trigger;

        public Change(List<ComparableValue> path, String property, Object value, String trigger) {
            this.path = path;
            this.property = property;
            this.value = value;
            this.trigger = trigger;
        }
    }

    private BindingState(Integer version, List<Change> changes, List<BoundAction> actions, List<TriggerRule> rules) {
        this.version = version;
        this.changes = changes;
        this.actions = actions;
        this.rules = rules;
    }

    public static BindingState create() {
        return new BindingState(0, new ArrayList<Change>(), new ArrayList<BoundAction>(), new ArrayList<TriggerRule>());
    }

    public static BindingState empty() {
        return create();
    }

    /** The next version of this state, holding the changes found in the given list. */
    public BindingState next(List<?> styles) {
        BindingState state = new BindingState(version + 1, null, new ArrayList<BoundAction>(), new ArrayList<TriggerRule>());
        state.setStyles(styles);
        return state;
    }

    public synchronized void setStyles(List<?> styles) {
        List<Change> found = new ArrayList<>();
        if (styles != null) {
            for (Object style : styles) {
                if (style instanceof Change) {
                    found.add((Change) style);
                }
            }
        }
        this.changes = found;
    }

    public boolean isEmpty() {
        return changes.isEmpty() && actions.isEmpty() && rules.isEmpty();
    }

    public List<BoundAction> getActions() {
        return Collections.unmodifiableList(actions);
    }

    public List<TriggerRule> getRules() {
        return new ArrayList<>(rules);
    }

    public Integer getVersion() {
        return version;
    }

    public BindingState forExperiment(ComparableValue root, Lookup lookup) {
        return narrow(root, null);
    }

    public BindingState childState(ComparableValue element, BindingContext context) {
        return narrow(element, context);
    }

    private synchronized BindingState narrow(ComparableValue element, BindingContext context) {
        BindingState state = new BindingState(version, new ArrayList<Change>(), new ArrayList<BoundAction>(), new ArrayList<TriggerRule>());
        for (Change change : changes) {
            if (change.path.isEmpty() || !change.path.get(0).equals(element)) {
                continue;
            }
            List<ComparableValue> rest = change.path.subList(1, change.path.size());
            if (!rest.isEmpty()) {
                state.changes.add(new Change(rest, change.property, change.value, change.trigger));
            } else if (context != null) {
                BoundAction action = new BoundAction(change.property, change.value, context);
                if (change.trigger == null) {
                    state.actions.add(action);
                } else {
                    state.rules.add(new TriggerRule(change.trigger, action.getAction()));
                }
            }
        }
        return state;
    }
}
