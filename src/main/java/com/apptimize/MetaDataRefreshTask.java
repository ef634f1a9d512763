package com.apptimize;

import java.util.Set;

class MetaDataRefreshTask extends CompletionCallback {

    final ExperimentStore outer;
    final ServerUpdate newMetaData;
    final int sequenceNumber;
    final StateSnapshot newMetaMetaData;
    final ProfileSnapshot previousResultsV3;
    final Set variantsForced;
    final EvalContext filterState;

    MetaDataRefreshTask(ExperimentStore experimentStore, int seqNo, StateSnapshot state, ServerUpdate newMetaTest, ProfileSnapshot previousResults, Set variantsForced, EvalContext filterState) {
        this.outer = experimentStore;
        this.sequenceNumber = seqNo;
        this.newMetaMetaData = state;
        this.newMetaData = newMetaTest;
        this.previousResultsV3 = previousResults;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }

    @Override
    public void run() {
        StateSnapshot m = this.outer.getCurrent();
        if (m == null || m.getHeader().getSequenceNumber() <= this.sequenceNumber || m.getIdentifier() == null || !DeviceInfo.getIdentifier().equals(m.getIdentifier())) {
            this.outer.activeState.update(this.newMetaMetaData);
            this.outer.processUpdate(this.newMetaData, this.previousResultsV3, this.newMetaMetaData, this.variantsForced, this.filterState.forSequence(this.sequenceNumber));
        }
    }
}
