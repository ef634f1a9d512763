/*
 * Used as a visitor over an update's tree, it fills caller-owned collections for each TrackedItem
 * it accepts. The variant id joins enrolled, and snapshot gets the cached record or a new one.
 * Named components are indexed by name along with their variant id, and participant events are
 * queued.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Records each selected variant: its profile entry, its id and its experiments by name. */
class SnapshotGenerator extends AcceptAllVisitor {
    private final Map<Long, VariationRecord> cache;
    private final Map<Long, VariationRecord> snapshot;
    private final Set<Long> enrolled;
    private final Map<String, NamedComponent> experiments;
    private final Map<String, Long> ids;
    private final List<EventBatch> events;
    private final HookContext config;
    private ExperimentFilter filter;
    private AudienceFilter audienceFilter;

    SnapshotGenerator(Map<Long, VariationRecord> cache, Map<Long, VariationRecord> snapshot, Set<Long> enrolled,
                      Map<String, NamedComponent> experiments, Map<String, Long> ids, List<EventBatch> events, HookContext config) {
        this.cache = cache;
        this.snapshot = snapshot;
        this.enrolled = enrolled;
        this.experiments = experiments;
        this.ids = ids;
        this.events = events;
        this.config = config;
    }

    void setFilter(ExperimentFilter filter) {
        this.filter = filter;
    }

    void setAudienceFilter(AudienceFilter audienceFilter) {
        this.audienceFilter = audienceFilter;
    }

    @Override
    public boolean accepts(TrackedItem item) {
        // setAudienceFilter must run before the walk. A false result rejects the item, so nothing
        // is recorded for it and its subtree is skipped.
        if (!audienceFilter.get()) {
            return false;
        }
        long id = item.getVariantId();
        enrolled.add(id);
        VariationRecord cached = cache.get(id);
        // A cached record is reused as it is, so data already held for that variant id carries
        // over.
        snapshot.put(id, cached != null ? cached : new VariationRecord(item, null));
        for (Component component : item.getComponents()) {
            if (component instanceof NamedComponent) {
                // A later component with the same name replaces the earlier one in both maps.
                experiments.put(((NamedComponent) component).getName(), (NamedComponent) component);
                ids.put(((NamedComponent) component).getName(), id);
            } else if (component instanceof ParticipantEvent) {
                events.add(((ParticipantEvent) component).getPayload());
            }
        }
        return true;
    }
}
