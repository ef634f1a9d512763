package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ViewBinding implements ExperimentContainer {
    private static final String TAG = ViewBinding.class.getSimpleName();

    private ComparableValue experiment;
    private BindingState state;
    public final ViewBinding2 tracker;

    private ViewBinding(ComparableValue test, View view, BindingState state, ViewBinder bf) {
        bf.getActivityDispatcher().assertRunning();

        experiment = test;
        this.state = createState(state);

        tracker = bf.bindView(view, this, null);
        tracker.onDetach();
    }

    public static ViewBinding create(Activity activity, BindingState state, ViewBinder bf) {
        ComparableValue test = MarkerFactory.create(lookupStrings[2], activity.getClass(), null);
        View view = ViewRoots.getRoot(activity);
        return new ViewBinding(test, view, state, bf);
    }

    public static ViewBinding createForFragment(
            FragmentWrapper fragment, Activity activity, View rootView, BindingState state, ViewBinder bf) {
        ComparableValue test = MarkerFactory.create(lookupStrings[1], fragment.getFragment().getClass(), activity.getClass());
        return new ViewBinding(test, rootView, state, bf);
    }

    public static ViewBinding createForView(
            Object viewOrFragment,
            View rootView,
            Integer identifier,
            BindingState state,
            ViewBinder bf) {
        ComparableValue test = MarkerFactory.createIndexed(lookupStrings[0], viewOrFragment.getClass(), null, identifier);
        ViewBinding binding = new ViewBinding(test, rootView, state, bf);

        binding.tracker.onStop();
        return binding;
    }

    private BindingState createState(BindingState state) {
        return state.forExperiment(this.getExperiment(), new NullLookup());
    }

    @Override
    public BindingState getState() {
        return state;
    }

    @Override
    public void gatherNodes(Set<ExperimentContainer> trackerSet) {
        trackerSet.add(tracker);
        tracker.gatherNodes(trackerSet);
    }

    @Override
    public JSONObject toJson() {
        return toJsonInternal();
    }

    private JSONObject toJsonInternal() {
        JSONObject json = tracker.toJson();
        return json;
    }

    @Override
    public List<ComparableValue> getPath() {
        ArrayList<ComparableValue> experiments = new ArrayList<>();
        experiments.add(this.getExperiment());
        return experiments;
    }

    private ComparableValue getExperiment() {
        return experiment;
    }

    public void rebind(ComparableValue experiment, BindingState state) {
        this.experiment = experiment;
        rebindState(state);
    }

    @Override
    public void refreshIfNeeded(boolean stopAllTrackers, Set<ExperimentContainer> trackerSet) {
        tracker.refreshIfNeeded(stopAllTrackers, trackerSet);
    }

    public void rebindState(BindingState state) {
        this.state = createState(state);
        tracker.onDetach();
    }

    private static final String[] lookupStrings;
    static {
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
