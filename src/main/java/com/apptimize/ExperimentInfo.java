package com.apptimize;

/** The name and id of an event-trigger experiment. */
public class ExperimentInfo {
    private final String name;
    private final String id;

    public ExperimentInfo(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
