package com.ca.cdd.plugins.ra;

import java.util.Arrays;
import java.util.List;

/**
 * A release's progress from the place of its current stage among RA's release stages.
 */
public class RaProgressCalculator {

    private static final List<String> STAGES = Arrays.asList("Distribution", "Pre-Deployment", "Deployment", "Post-Deployment");

    /**
     * Distribution gives 0, Pre-Deployment 25, Deployment 50 and Post-Deployment 75; any other or missing
     * stage gives 0.
     */
    public static float calculateProgress(String stage, String description) {
        int index = STAGES.indexOf(stage);
        return index < 0 ? 0f : index * 100f / STAGES.size();
    }
}
