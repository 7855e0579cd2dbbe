package com.fenlefen.common;

/**
 * The operating system this process runs on.
 */
public class Platform
{
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static final boolean WINDOWS = OS.startsWith("windows");
    public static final boolean LINUX = OS.startsWith("linux");

    private Platform()
    {
    }

    /** The folder of the platform's binaries under the installation: win32 or posix. */
    public static String getOSDir()
    {
        return WINDOWS ? "win32" : "posix";
    }
}
