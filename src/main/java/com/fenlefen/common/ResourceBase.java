package com.fenlefen.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of a class, from the resource bundle named after it (for com.x.Foo the file
 * com/x/Foo.properties, and com/x/Foo_de.properties and so on per language).
 */
public class ResourceBase
{
    private final String baseName;
    private final ClassLoader loader;

    public ResourceBase(Class<?> owner)
    {
        this.baseName = owner.getName();
        this.loader = owner.getClassLoader();
    }

    public ResourceBundle getBundle(String language)
    {
        return ResourceBundle.getBundle(baseName, language == null ? Locale.ROOT : new Locale(language), loader);
    }

    /** The text of the name in the default language. */
    public String getResourceString(String name, Object... params)
    {
        return format(ResourceBundle.getBundle(baseName, Locale.getDefault(), loader).getString(name), params);
    }

    /** The text of the name in the language, with {0}, {1}... filled from the parameters. */
    public String getResourceStringByLang(String language, String name, Object... params)
    {
        return format(getBundle(language).getString(name), params);
    }

    private static String format(String text, Object... params)
    {
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
