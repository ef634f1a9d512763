package com.apptimize;

/**
 * Reloads the experiments when the editor asks for it.
 */
interface ExperimentManager {
    /**
     * Returns nothing, so callers cannot learn from it whether the reload worked.
     */
    void reload();
}
