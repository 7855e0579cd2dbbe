/*
 * Checks audit configuration sent for update and records what changed. Offload settings are
 * rejected only when enabled with a blank URL or a non-empty PEM that cannot be parsed as X.509
 * certificates. A submitted events configuration must mirror the current one: the same number of
 * categories, each one named, known and non-empty, with exactly the current event IDs and the same
 * set of descriptions. Checking stops at the first failure, and each failure is reported through
 * Trace.error. logConfig looks each category up by name and uses the result directly, so run it
 * only after the events check has passed.
 */
package com.fenlefen.api.domainaudit;

import com.fenlefen.audit.Audit;
import com.fenlefen.audit.AuditEvents;
import com.fenlefen.audit.AuditSettings;
import com.fenlefen.audit.Event;
import com.fenlefen.audit.EventCategory;
import com.fenlefen.common.util.Functional;
import com.fenlefen.trace.Trace;

import java.nio.charset.Charset;
import java.security.cert.CertificateFactory;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Holds no state, so one instance can serve every request.
 */
class AuditConfigValidator {

    public boolean isConfigIncorrect(AuditSettings settings) {
        // Disabled settings always pass, whatever the URL or PEM; e.g. enabled with a blank URL is
        // incorrect, enabled with a URL and an empty PEM is correct.
        return settings.isEnabled() && (StringUtils.isBlank(settings.getUrl()) || !isValidPem(settings.getTrustedPem()));
    }

    private boolean isValidPem(String trustedPem) {
        boolean result;
        // Null or empty PEM text counts as valid; only non-empty text is parsed.
        if (StringUtils.isNotEmpty(trustedPem)) {
            try {
                // Decoded with the platform default charset; any exception during parsing makes
                // the PEM invalid and is traced rather than rethrown.
                CertificateFactory.getInstance("X.509").generateCertificates(
                        IOUtils.toInputStream(trustedPem, Charset.defaultCharset()));
                result = true;
            } catch (Exception ex) {
                Trace.error("Audit offload trusted PEM is incorrect: " + ex.getMessage());
                Trace.debug(ex);
                return false;
            }
        } else {
            result = true;
        }
        return result;
    }

    private boolean isValidCron(String schedule) {
        try {
            // A schedule is valid when Quartz can build a cron trigger from it; the fixed name and
            // group only satisfy the constructor.
            new CronTriggerImpl("test", "test", schedule);
            return true;
        } catch (Exception ex) {
            Trace.error("Audit offload schedule expression " + schedule + " is incorrect: " + ex.getMessage());
            Trace.debug(ex);
            return false;
        }
    }

    public boolean isConfigIncorrect(AuditEvents current, AuditEvents toValidate) {
        boolean result = false;
        // CollectionUtils.isEmpty treats a null list as empty, so a missing categories field is
        // rejected here.
        if (CollectionUtils.isEmpty(toValidate.getCategories())) {
            Trace.error("Audit events configuration contains no categories");
            result = true;
        } else if (toValidate.getCategories().size() != current.getCategories().size()) {
            Trace.error(MessageFormat.format("Audit events configuration contains {0} categories. Expected count is {1}.",
                    toValidate.getCategories().size(), current.getCategories().size()));
            result = true;
        } else {
            // Current category names go into a set for the membership test in isCategoryIncorrect.
            Set<String> existingCatNames = Functional.mapDrain(new HashSet<String>(), current.getCategories(),
                    new Functional.Apply<EventCategory, String>() {
                        @Override
                        public String apply(EventCategory f) {
                            return f.getCategoryName();
                        }
                    });
            // Stops at the first bad category, so only that category's error is traced.
            for (final EventCategory eachCat : toValidate.getCategories()) {
                if (isCategoryIncorrect(eachCat, current, existingCatNames)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isCategoryIncorrect(final EventCategory toVerify, AuditEvents existing, Set<String> existingCatNames) {
        boolean result;
        // An empty event list is rejected before the name is checked, so a category with neither
        // reports only the missing events.
        if (CollectionUtils.isEmpty(toVerify.getEvents())) {
            Trace.error(MessageFormat.format("Audit events category {0}, contains no events", toVerify.getCategoryName()));
            result = true;
        } else if (StringUtils.isEmpty(toVerify.getCategoryName())) {
            Trace.error("Audit events category has no name");
            result = true;
        } else if (!existingCatNames.contains(toVerify.getCategoryName())) {
            Trace.error(MessageFormat.format("Unknown audit events category {0}", toVerify.getCategoryName()));
            result = true;
        } else {
            // The lookup finds a match, because the name was just confirmed to be in the set built
            // from these same categories.
            EventCategory existingCat = (EventCategory) CollectionUtils.find(existing.getCategories(), new Predicate() {
                public boolean evaluate(final Object object) {
                    return toVerify.getCategoryName().equals(((EventCategory) object).getCategoryName());
                }
            });

            // IDs are compared as sets, so duplicates collapse; e.g. submitted {1,2,5} against
            // current {1,2,3} gives unknown {5}, and the missing {3} is reported only once nothing
            // is unknown.
            Set<Integer> eventIds = Functional.mapDrain(new HashSet<Integer>(), toVerify.getEvents(),
                    new Functional.Apply<Event, Integer>() {
                        @Override
                        public Integer apply(Event f) {
                            return f.getId();
                        }
                    });
            Set<Integer> existingIds = Functional.mapDrain(new HashSet<Integer>(), existingCat.getEvents(),
                    new Functional.Apply<Event, Integer>() {
                        @Override
                        public Integer apply(Event f) {
                            return f.getId();
                        }
                    });
            // subtract keeps the elements of the first collection that are absent from the second.
            Collection<Integer> unknownEvents = CollectionUtils.subtract(eventIds, existingIds);
            Collection<Integer> missingEvents = CollectionUtils.subtract(existingIds, eventIds);
            if (!CollectionUtils.isEmpty(unknownEvents)) {
                Trace.error(MessageFormat.format("Audit events category {0}, contains unknown event IDs: {1}",
                        toVerify.getCategoryName(), unknownEvents));
                result = true;
            } else if (!CollectionUtils.isEmpty(missingEvents)) {
                Trace.error(MessageFormat.format("Audit events category {0}, is missing event IDs: {1}",
                        toVerify.getCategoryName(), missingEvents));
                result = true;
            } else {
                Set<String> existingDescs = Functional.mapDrain(new HashSet<String>(), existingCat.getEvents(),
                        new Functional.Apply<Event, String>() {
                            @Override
                            public String apply(Event f) {
                                return f.getDesc();
                            }
                        });
                Set<String> eventDescs = Functional.mapDrain(new HashSet<String>(), toVerify.getEvents(),
                        new Functional.Apply<Event, String>() {
                            @Override
                            public String apply(Event f) {
                                return f.getDesc();
                            }
                        });
                // Descriptions are compared as one whole set, not per event ID, and must equal the
                // current set exactly.
                if (!eventDescs.equals(existingDescs)) {
                    Trace.error(MessageFormat.format("Audit events category {0}, has wrong event descriptions: {1}",
                            toVerify.getCategoryName(), eventDescs));
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * For each submitted category, writes one audit record for every event not matched by an event
     * in the current category of the same name.
     */
    public void logConfig(AuditEvents current, AuditEvents toLog, String userName) {
        for (EventCategory logCat : toLog.getCategories()) {
            final EventCategory currentCat = (EventCategory) CollectionUtils.find(current.getCategories(), new Predicate() {
                public boolean evaluate(final Object object) {
                    return logCat.getCategoryName().equals(((EventCategory) object).getCategoryName());
                }
            });
            // Copied into a new set so removeAll leaves the submitted list untouched; matching
            // relies on Event's equals and hashCode.
            Set<Event> logEvents = new HashSet<Event>(logCat.getEvents());
            logEvents.removeAll(currentCat.getEvents());
            for (Event event : logEvents) {
                Map<String, String> auditMeta = new HashMap<String, String>();
                auditMeta.put("eventID", Integer.toString(event.getId()));

                // The record states the event's submitted enabled flag, and the metadata carries
                // its ID.
                String auditMsg = "Audit event '" + event.getDesc() + "' configuration log '"
                        + (event.isEnabled() ? "enabled" : "disabled") + "'";
                Audit.write(auditMsg, 10, userName, "success", "", auditMeta);
            }
        }
    }
}
