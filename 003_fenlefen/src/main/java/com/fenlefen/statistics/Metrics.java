package com.fenlefen.statistics;

import java.io.OutputStream;

/**
 * Metrics that can be written out, as alert messages are.
 */
public interface Metrics {
    void serialize(OutputStream os);
}
