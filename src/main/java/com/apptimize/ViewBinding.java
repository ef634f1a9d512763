package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ViewBinding implements ExperimentContainer {
    private static final String TAG = ViewBinding.class.getSimpleName();

    private EventRecord experiment;
    private ExperimentState state;
    public final ViewBinding2 tracker;

    private ViewBinding(EventRecord test, View view, ExperimentState state, ViewBinder bf) {
        bf.getActivityDispatcher().prepare();

        experiment = test;
        this.state = createState(state);

        tracker = bf.bindView(view, this, null);
        tracker.onDetach();
    }

    public static ViewBinding create(Activity activity, ExperimentState state, ViewBinder bf) {
        EventRecord test = EventFactory.createRecord(lookupStrings[2], activity.getClass(), null);
        View view = ActivityUtils.getRootView(activity);
        return new ViewBinding(test, view, state, bf);
    }

    public static ViewBinding createForFragment(
            FragmentRef fragment, Activity activity, View rootView, ExperimentState state, ViewBinder bf) {
        EventRecord test = EventFactory.createRecord(lookupStrings[1], fragment.getFragment().getClass(), activity.getClass());
        return new ViewBinding(test, rootView, state, bf);
    }

    public static ViewBinding createForView(
            Object viewOrFragment,
            View rootView,
            Integer identifier,
            ExperimentState state,
            ViewBinder bf) {
        EventRecord test = EventFactory.createIndexedRecord(lookupStrings[0], viewOrFragment.getClass(), null, identifier);
        ViewBinding binding = new ViewBinding(test, rootView, state, bf);

        binding.tracker.onStop();
        return binding;
    }

    private ExperimentState createState(ExperimentState state) {
        return state.forExperiment(this.getExperiment(), new NullLookup());
    }

    @Override
    public ExperimentState getState() {
        return state;
    }

    @Override
    public void collectTrackers(Set<ExperimentContainer> trackerSet) {
        trackerSet.add(tracker);
        tracker.collectTrackers(trackerSet);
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
    public List<EventRecord> getExperiments() {
        ArrayList<EventRecord> experiments = new ArrayList<>();
        experiments.add(this.getExperiment());
        return experiments;
    }

    private EventRecord getExperiment() {
        return experiment;
    }

    public void rebind(EventRecord experiment, ExperimentState state) {
        this.experiment = experiment;
        rebindState(state);
    }

    @Override
    public void collectTrackersOnly(boolean stopAllTrackers, Set<ExperimentContainer> trackerSet) {
        tracker.collectTrackersOnly(true, trackerSet);
    }

    public void rebindState(ExperimentState state) {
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
            do {
                decodedChars[i] = (char) (decodedChars[i] ^ (i%5 == 0 ? 77 : i%5 == 1 ? 83 : i%5 == 2 ? 86 : i%5 == 3 ? 23 : 48));
                i++;
            } while (i < decodedChars.length);
            result[ind] = new String(decodedChars).intern();
        }

        lookupStrings = result;
    }

}
