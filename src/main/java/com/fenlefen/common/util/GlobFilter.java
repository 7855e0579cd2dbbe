package com.fenlefen.common.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that the whole pattern matches.
 */
public class GlobFilter implements FilenameFilter
{
    private final Pattern pattern;

    public GlobFilter(Pattern pattern)
    {
        this.pattern = pattern;
    }

    public boolean accept(File dir, String name)
    {
        return pattern.matcher(name).matches();
    }
}
