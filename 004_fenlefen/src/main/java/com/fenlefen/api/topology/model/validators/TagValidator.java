/*
 * Checks tag names and comma-separated tag values against one shared pattern-based string
 * validator. Failures are reported through the trace log and a false result instead of an
 * exception. All three public entry points funnel into the same lambda, which signals any problem
 * by throwing IllegalArgumentException.
 */
package com.fenlefen.api.topology.model.validators;

import com.axway.defence.util.StringUtil;
import com.axway.defence.validation.FilterRule;
import com.axway.defence.validation.StringValidator;
import com.fenlefen.trace.Trace;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public class TagValidator {

    private static final StringValidator validator = new StringValidator(
            new FilterRule(Pattern.compile("^[a-zA-Z0-9_ -]+"))
    );

    private static final BiConsumer<String, String> tagValidator = (tagName, tagValue) ->
    {
        if (StringUtil.isEmptyOrNull(tagName)) throw new IllegalArgumentException("Invalid tag name, empty or null");
        if (StringUtil.isEmptyOrNull(tagValue)) throw new IllegalArgumentException("Invalid tag value, empty or null");

        if (!validator.validate(tagName)) {
            throw new IllegalArgumentException("Invalid tag name, " + tagName);
        }
        else if(Arrays.stream(tagValue.split(",",-1))
                .anyMatch(value -> StringUtil.isEmptyOrNull(value) || !validator.validate(value))) {
            // A value piece failed. The -1 split limit keeps trailing empties, so "red,blue,"
            // yields a final "" and is rejected.
            throw new IllegalArgumentException("Invalid value found on tag with name, " + tagName);
        }
    };

    public static boolean validate (Map.Entry<String, String> tag) {
        return validate (tag.getKey(), tag.getValue());
    }
    public static boolean validate (String name, String value){
        try {
            tagValidator.accept(name,value);
            return true;
        } catch (IllegalArgumentException e) {
            Trace.error(e.getMessage());
            return false;
        }
    }
    public static boolean validate (Map<String,String> tags) {
        try {
            // Map.forEach stops at the first entry whose check throws, so only that entry's error
            // is traced.
            tags.forEach( tagValidator );
            return true;
        } catch (IllegalArgumentException e) {
            Trace.error(e.getMessage());
            return false;
        }
    }
}
