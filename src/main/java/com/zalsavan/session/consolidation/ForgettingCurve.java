package com.zalsavan.session.consolidation;

import java.time.Duration;

/**
 * Configurable forgetting curve for knowledge decay simulation.
 *
 * <p>Determines how knowledge confidence decreases over time during
 * consolidation. Default is {@link #NONE} (no decay).
 */
public enum ForgettingCurve {

    /** No forgetting — knowledge persists indefinitely. */
    NONE {
        @Override
        public double decay(double currentScore, Duration age) {
            return currentScore;
        }
    },

    /** Linear decay — score decreases steadily over time. */
    LINEAR {
        @Override
        public double decay(double currentScore, Duration age) {
            // Whole hours only, so partial hours are dropped before converting to days.
            double days = age.toHours() / 24.0;
            // One percent per day, clamped at zero from 100 days on: 30 days gives a factor of
            // 0.7.
            double decayFactor = Math.max(0.0, 1.0 - (days * 0.01));
            return currentScore * decayFactor;
        }
    },

    /** Exponential decay — follows the Ebbinghaus forgetting curve. */
    EXPONENTIAL {
        @Override
        public double decay(double currentScore, Duration age) {
            // Ebbinghaus: retention = e^(-t/S) with stability S = 20 days
            double days = age.toHours() / 24.0;
            // 0.05 is 1/S for S = 20 days: 14 days gives e^-0.7, about 0.50 of the score.
            double decayFactor = Math.exp(-0.05 * days);
            return currentScore * decayFactor;
        }
    };

    /**
     * Applies the forgetting curve decay to a confidence score.
     *
     * @param currentScore the current confidence [0.0-1.0]
     * @param age how long ago the knowledge was learned
     * @return the decayed confidence score
     */
    public abstract double decay(double currentScore, Duration age);
}
