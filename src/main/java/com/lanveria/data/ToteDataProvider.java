package com.lanveria.data;

import com.lanveria.Tote;

/**
 * Supplies test data.
 */
public interface ToteDataProvider {

    /**
     * Returns the runs as run_0, run_1, ..., each a Tote of that run's values.
     */
    Tote loadData();
}
