package com.fenlefen.version;

/**
 * The version of this product build.
 */
public class ProductVersion
{
    private static final int MAJOR = 7;
    private static final int MINOR = 7;
    private static final int PATCH = 0;

    private ProductVersion()
    {
    }

    public static int getMajor()
    {
        return MAJOR;
    }

    public static int getMinor()
    {
        return MINOR;
    }

    public static int getPatch()
    {
        return PATCH;
    }

    public static String getQualifier()
    {
        return "";
    }

    /** The build date; this build records none. */
    public static String getDate()
    {
        return "";
    }

    /** The build time; this build records none. */
    public static String getTime()
    {
        return "";
    }

    /** The source commit of the build; this build records none. */
    public static String getLongCommitID()
    {
        return "";
    }

    public static String getShortCommitID()
    {
        return "";
    }

    public static String getLabel()
    {
        return MAJOR + "." + MINOR + "." + PATCH;
    }
}
