package com.fenlefen.coreapireg.esdao;

import com.fenlefen.client.manager.ESUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RESTAPIValidator {

    /**
     * is this a valid API name?
     *
     * a name is valid if it starts with a dash or does not look like a number,
     * so that API names in URL paths are not confused with numeric ids.
     *
     * @param name
     * @return
     */
    public static boolean isValidName(String name) {
        // Checked before parsing because a name such as "-5" would parse as an int. Any name
        // starting with a dash is accepted.
        if (name.startsWith("-")) {
            return true;
        }
        // "42" is rejected and "v2" is accepted. A digit string beyond int range, such as
        // "99999999999", fails to parse and so is accepted.
        try {
            Integer.parseInt(name);
            // can parse as int so INVALID
            return false;
        } catch (NumberFormatException e) {
            // cant parse as int so VALID
            return true;
        }
    }

    public static boolean isDuplicateName(RESTAPIESDAO dao, String name) throws EntityStoreException {
        return (null != dao.getRESTAPI(name));
    }

    /**
     * Checks if the specified path and method already exist as a direct child of the parent entity
     * @param es    - The entity store to search in
     * @param path  - The path to search for
     * @param method - The method to search for
     * @param parent - The parent entity in which this entity will take place
     * @return true if the path and method have already been utilised
     * @throws EntityStoreException
     */
    public static boolean isDuplicatePath(EntityStore es, String path, String method, ESPK parent) throws EntityStoreException {

        // Only direct XMLFirewall children of parent are checked. A match needs both uriprefix and
        // httpMethod to be exactly equal, case included.
        Collection<ESPK> groups = es.listChildren(parent, es.getTypeForName("XMLFirewall"));
        if (groups.size() > 0) {
            Collection<ESPK> childPks = ESUtil.getEntitiesForType(es, parent, "XMLFirewall");
            for (ESPK pk : childPks) {
                Entity firewallEntity = es.getEntity(pk);
                String prefix = firewallEntity.getStringValue("uriprefix");
                String httpMethod = firewallEntity.getStringValue("httpMethod");
                if (prefix.equals(path) && httpMethod.equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * does this API path look invalid?
     *
     * @param path
     * @return
     */
    public static boolean isInvalidPath(String path) {
        // Invalid when there is no leading slash or when there is a run of two or more slashes
        // anywhere. "/a/b" passes; "a/b" and "/a//b" fail.
        boolean pathStartIsOK = path.startsWith("/");

        Pattern pattern = Pattern.compile("/{2,}");
        Matcher matcher = pattern.matcher(path);
        boolean pathContainsConsecutiveSlashes = matcher.find();
        return (!pathStartIsOK) || pathContainsConsecutiveSlashes;
    }

    /**
     * does the parent entity already have a tag with this name?
     *
     * @param tagName
     * @return
     */
    public static boolean isDuplicateTag(RESTAPIESDAO dao, ESPK parentPK, String tagName) throws EntityStoreException {
        // A missing or null parent has no tags, so nothing can be a duplicate.
        if ((null == parentPK) || EntityStore.ES_NULL_PK.equals(parentPK)) {
            return false;
        }
        Entity e = dao.getStore().getEntity(parentPK);
        Map<String, RESTAPITag> tags = dao.getTags(e);
        return tags.containsKey(tagName);
    }

    /**
     * is the name and values valid?
     *
     * @param tag
     * @return
     */
    public static boolean isValidTag(RESTAPITag tag) {
        if (!isValidTagPart(tag.getName())) {
            return false;
        }
        return isValidTagValues(tag.getValues());
    }

    /**
     * checks that a tag name or a tag value contains only allowed characters set is [a-zA-Z0-9_ -\.]
     *
     * @param s
     * @return
     */
    public static boolean isValidTagPart(String s) {
        // matches() must cover the whole string and "+" needs at least one character, so an empty
        // name or value is invalid.
        final String REGEXP = "^[a-zA-Z0-9_ \\-\\.]+";
        return s.matches(REGEXP);
    }

    /**
     * checks that a comma-separated list of tag values contains only allowed characters set is [a-zA-Z0-9_ -\.]
     *
     * @param values
     * @return
     */
    public static boolean isValidTagValues(String values) {
        final String SEP = ",";
        // An empty string means no values and is valid. "a,,b" fails on the empty middle value.
        // "a," passes because split drops trailing empty strings. "a, b" passes because space is
        // allowed.
        String[] vals = (!values.isEmpty()) ? values.split(SEP) : new String[0];
        for (String v : vals) {
            if (!isValidTagPart(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * checks that an array of values contains only permitted values
     *
     * @param values the array values to check
     * @return true if valid; false if invalid
     */
    public static boolean isValidTagValues(String[] values) {
        for (String v : values) {
            if (!isValidTagPart(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * does this text actually contains a selector
     *
     * @param text
     * @return
     */
    public static boolean isSelector(String text) {
        // Uses the first '{' and the first '}'. "${x}" is a selector, while "}${x}" is not,
        // because its first '}' comes before its first '{'.
        int startPos = text.indexOf('{');
        int endPos = text.indexOf('}');
        return text.contains("${") && ((startPos != -1) && (endPos != -1) && (startPos < endPos));
    }
}
