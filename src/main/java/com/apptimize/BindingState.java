package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The visual changes that apply below one point of the view tree, with the version of the state they came from.
 * The changes are the triggers of the event batches that metadata or the editor send. Narrowing by a path element
 * keeps the changes whose path goes on below it; a change whose path ends at the element becomes an action (or a
 * rule fired by its trigger) bound to that element's view.
 */
public class BindingState {
    private final Integer version;
    private final int depth;
    private List<Trigger> changes;
    private final List<BoundAction> actions;
    private final List<TriggerRule> rules;

    private BindingState(Integer version, int depth, List<Trigger> changes, List<BoundAction> actions, List<TriggerRule> rules) {
        this.version = version;
        this.depth = depth;
        this.changes = changes;
        this.actions = actions;
        this.rules = rules;
    }

    /**
     * Version 0 and no changes; empty returns a new instance on each call, not a shared one.
     */
    public static BindingState create() {
        return new BindingState(0, 0, new ArrayList<Trigger>(), new ArrayList<BoundAction>(), new ArrayList<TriggerRule>());
    }

    public static BindingState empty() {
        return create();
    }

    /** The next version of this state, holding the changes of the given event batches. */
    public BindingState next(List<EventBatch> styles) {
        // Each next state counts the version up by one and restarts at depth 0 with no actions or
        // rules; e.g. version 3 gives 4.
        BindingState state = new BindingState(version + 1, 0, null, new ArrayList<BoundAction>(), new ArrayList<TriggerRule>());
        state.setStyles(styles);
        return state;
    }

    public synchronized void setStyles(List<EventBatch> styles) {
        List<Trigger> found = new ArrayList<>();
        // A null list gives no changes; triggers keep batch order.
        for (int i = 0; styles != null && i < styles.size(); i++) {
            found.addAll(styles.get(i).getTriggers());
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

    /**
     * The root narrows without a context, so paths ending at the root produce no actions or rules.
     */
    public BindingState rootState(PathElement root, Lookup lookup) {
        return narrow(root, null);
    }

    public BindingState childState(PathElement element, BindingContext context) {
        return narrow(element, context);
    }

    // A path element from the metadata or the editor is compared in the JSON form the editor is given.
    private synchronized BindingState narrow(PathElement element, BindingContext context) {
        // The child keeps the version and goes one level deeper; this state's depth is the path
        // index compared here.
        BindingState state = new BindingState(version, depth + 1, new ArrayList<Trigger>(), new ArrayList<BoundAction>(), new ArrayList<TriggerRule>());
        String name = element.toJson().toString();
        for (Trigger change : changes) {
            JSONArray path = change.getPath();
            if (path == null || !name.equals(String.valueOf(path.opt(depth)))) {
                continue;
            }
            // A path longer than depth+1 continues below; e.g. at depth 1 a path of length 3 is
            // passed on, and one of length 2 ends here.
            if (path.length() > depth + 1) {
                state.changes.add(change);
            } else if (context != null) {
                BoundAction action = new BoundAction(change.getProperty(), change.getValue(), context);
                // Without a trigger the action applies at once; with one it waits as a rule for
                // its trigger.
                if (change.getTrigger() == null) {
                    state.actions.add(action);
                } else {
                    state.rules.add(new TriggerRule(change.getTrigger(), action.getAction()));
                }
            }
        }
        return state;
    }
}
