/*
 * Binds the view tree of an activity, a fragment or another object to a path marker and a binding
 * state, and holds the bound tree in a root node. The factory methods build the marker from the
 * owner's class. The constructor derives the root state from that marker and binds the view.
 * Later, rebind or rebindState swap the marker or state and refresh the tree. Tree-wide calls such
 * as gathering, refreshing and JSON export are passed to the root node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ViewBinding implements BoundElement {
    private static final String TAG = ViewBinding.class.getSimpleName();

    /**
     * The single path element that identifies this binding's owner, and the only element getPath
     * returns.
     */
    private PathElement marker;
    /**
     * Always produced by createState from a caller's state, in the constructor and in rebindState.
     */
    private BindingState state;
    /**
     * Final, so rebinding changes the marker and state but keeps the same bound tree.
     */
    public final BindingNode rootNode;

    private ViewBinding(PathElement marker, View view, BindingState state, ViewBinder binder) {
        // Runs before any field is set, so a failed check leaves no partly built binding.
        binder.getActivityDispatcher().assertRunning();

        this.marker = marker;
        // The marker must be assigned first, because createState reads it through getMarker.
        this.state = createState(state);

        rootNode = binder.bindView(view, this, null);
        // The tree is refreshed only after the state exists, so the refresh works against the
        // state that was just derived.
        rootNode.refreshState();
    }

    public static ViewBinding create(Activity activity, BindingState state, ViewBinder binder) {
        // Activity markers use lookup entry 2 and the activity class, with no second class.
        PathElement marker = MarkerFactory.create(lookupStrings[2], activity.getClass(), null);
        View view = ViewRoots.getRoot(activity);
        return new ViewBinding(marker, view, state, binder);
    }

    public static ViewBinding createForFragment(
            FragmentWrapper fragment, Activity activity, View rootView, BindingState state, ViewBinder binder) {
        // Fragment markers record both the fragment's class and the hosting activity's class.
        PathElement marker = MarkerFactory.create(lookupStrings[1], fragment.getFragment().getClass(), activity.getClass());
        return new ViewBinding(marker, rootView, state, binder);
    }

    public static ViewBinding createForObject(
            Object object,
            View rootView,
            Integer position,
            BindingState state,
            ViewBinder binder) {
        // The position is included in the marker alongside the object's class.
        PathElement marker = MarkerFactory.createIndexed(lookupStrings[0], object.getClass(), null, position);
        ViewBinding binding = new ViewBinding(marker, rootView, state, binder);

        // Only this factory marks the root detached; the other two leave it as bindView returned
        // it.
        binding.rootNode.markDetached();
        return binding;
    }

    private BindingState createState(BindingState state) {
        // Wraps the caller's state as a root state keyed by the current marker, with a NullLookup.
        return state.rootState(this.getMarker(), new NullLookup());
    }

    @Override
    public BindingState getState() {
        return state;
    }

    @Override
    public void gatherNodes(Set<BoundElement> nodes) {
        // The root adds itself before adding whatever it gathers.
        nodes.add(rootNode);
        rootNode.gatherNodes(nodes);
    }

    @Override
    public JSONObject toJson() {
        return toJsonInternal();
    }

    private JSONObject toJsonInternal() {
        return rootNode.toJson();
    }

    @Override
    public List<PathElement> getPath() {
        // A new list is built on each call, so callers may change it without affecting this
        // binding.
        ArrayList<PathElement> path = new ArrayList<>();
        path.add(this.getMarker());
        return path;
    }

    private PathElement getMarker() {
        return marker;
    }

    public void rebind(PathElement marker, BindingState state) {
        // The marker is replaced before rebindState, so the new state is derived from the new
        // marker.
        this.marker = marker;
        rebindState(state);
    }

    @Override
    public void refreshIfNeeded(boolean includeDetached, Set<BoundElement> set) {
        // Both includeDetached and the set are passed straight to the root node.
        rootNode.refreshIfNeeded(includeDetached, set);
    }

    public void rebindState(BindingState state) {
        this.state = createState(state);
        rootNode.refreshState();
    }

    private static final String[] lookupStrings;
    static {
        // Entry 0 is for object markers, entry 1 for fragment markers and entry 2 for activity
        // markers.
        String[] encoded = { "", "", "" };
        String[] result = new String[encoded.length];

        for (int ind = 0; ind < encoded.length; ind++) {
            char[] decodedChars = encoded[ind].toCharArray();
            int i = 0;
            // XOR every character with a five-value rotating key
            while (i < decodedChars.length) {
                decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 77 : i%5 == 1 ? 83 : i%5 == 2 ? 86 : i%5 == 3 ? 23 : 48));
                i++;
            }
            result[ind] = new String(decodedChars).intern();
        }

        lookupStrings = result;
    }

}
