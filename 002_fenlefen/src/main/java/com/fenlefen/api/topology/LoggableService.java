/*
 * Forwards debug and error lines to Trace and wraps nested debug output between indented section
 * start and end markers.
 */
package com.fenlefen.api.topology;

import com.fenlefen.trace.Trace;

public class LoggableService {

    protected void debug(String actionLog) {
        Trace.debug(actionLog);
    }

    protected void error(String actionLog) {
        Trace.error(actionLog);
    }

    protected void debugSectionStart(String actionLog) {
        debug(actionLog);
        Trace.indentEnter();
    }

    /**
     * Unindents before logging, so the end line lines up with its matching start line.
     */
    protected void debugSectionEnd(String actionLog) {
        Trace.indentLeave();
        Trace.debug(actionLog);
    }
}
