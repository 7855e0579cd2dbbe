/*
 * Hands each caller a new SLF4J logger named after its class, whose records are formatted with
 * SLF4J's placeholder rules and written to the trace. Each level's enabled check follows the
 * trace: trace maps to verbose, debug to debug, and info and warn both to info, while error is
 * always on. indentEnter and indentLeave do nothing but pass through to the trace's own
 * indentation.
 */
package com.fenlefen.ama;

import com.fenlefen.trace.Trace;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Loggers of the embedded broker classes: SLF4J loggers whose records go to the trace, under the
 * trace's level and indentation.
 */
public final class AMALoggerFactory {

    private AMALoggerFactory() {
    }

    /**
     * A new logger is built on every call and nothing is cached, so two calls for the same class
     * give two instances with the same name.
     */
    public static Logger getLogger(Class<?> c) {
        return new TraceLogger(c.getName());
    }

    /**
     * The records go to the trace, not to an SLF4J binding.
     */
    public static boolean isUseSlf4j() {
        return false;
    }

    public static void indentEnter() {
        Trace.indentEnter();
    }

    public static void indentLeave() {
        Trace.indentLeave();
    }

    private static final class TraceLogger extends LegacyAbstractLogger {
        private static final long serialVersionUID = 1L;

        TraceLogger(String name) {
            // name is the protected field of SLF4J's base logger, and it is what getName returns.
            this.name = name;
        }

        @Override
        public boolean isTraceEnabled() {
            return Trace.isVerboseEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return Trace.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return Trace.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            // Warnings share the info check because the handler below writes them with Trace.info.
            return Trace.isInfoEnabled();
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            // Null, as handleNormalizedLoggingCall below never uses a caller name.
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] args,
                Throwable t) {
            // Replaces each {} of the pattern with the next argument, so "lost {} of {}" with 2
            // and 5 gives "lost 2 of 5"; the throwable is passed on apart, not formatted in.
            String text = MessageFormatter.basicArrayFormat(pattern, args);
            switch (level) {
            case ERROR:
                Trace.error(text, t);
                break;
            case WARN:
            case INFO:
                Trace.info(text, t);
                break;
            case DEBUG:
                Trace.debug(text, t);
                break;
            default:
                // The TRACE level lands here; Trace.verbose is called without a throwable, so one
                // is added to the text through its toString.
                if (t == null)
                    Trace.verbose(text);
                else
                    Trace.verbose(text + ": " + t);
            }
        }
    }
}
