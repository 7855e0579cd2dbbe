package com.fenlefen.common;

import java.io.File;

/**
 * The folders of the installation. VDISTDIR is the distribution folder, VINSTDIR the folder of
 * this instance; both are read from the system properties of that name (set by the host), or
 * from the environment.
 */
public class Config
{
    private Config()
    {
    }

    public static String getVDirAsString(String name)
    {
        String dir = System.getProperty(name);
        if (dir == null)
            dir = System.getenv(name);
        return dir;
    }

    public static File getVDir(String name)
    {
        return new File(getVDirAsString(name));
    }

    /** The configuration of this instance: VINSTDIR/conf. */
    public static File getUserConf()
    {
        return new File(getVDir("VINSTDIR"), "conf");
    }

    /** The configuration shipped with the distribution: VDISTDIR/system/conf. */
    public static File getSystemConf()
    {
        return new File(new File(getVDir("VDISTDIR"), "system"), "conf");
    }

    /** VDISTDIR/system/lib. */
    public static File getSystemLib()
    {
        return new File(new File(getVDir("VDISTDIR"), "system"), "lib");
    }

    /** The scripts of this platform: VDISTDIR/posix/bin or VDISTDIR/win32/bin. */
    public static File getBinDir()
    {
        return new File(new File(getVDir("VDISTDIR"), Platform.getOSDir()), "bin");
    }

    public static boolean isWindows()
    {
        return Platform.WINDOWS;
    }
}
