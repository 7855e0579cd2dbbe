package com.fenlefen.system;

/**
 * Marks the time a configuration is being deployed, so policies can see maintenance going on
 * (the message property apigw.maintenance.ongoing) while it lasts.
 */
public class ZeroDowntime
{
    private static boolean ongoing;

    private ZeroDowntime()
    {
    }

    /** "true" while a deployment is going on, else "false". */
    public static synchronized String maintenanceOngoing()
    {
        return String.valueOf(ongoing);
    }

    /**
     * Starts the maintenance of a deployment.
     * @return true when this call started it
     * @throws IllegalStateException when another deployment is going on
     */
    public static synchronized boolean preDeploy()
    {
        if (ongoing)
            throw new IllegalStateException("Another deployment is in progress");
        ongoing = true;
        return true;
    }

    /**
     * Ends the maintenance that preDeploy started.
     * @param started what preDeploy returned
     */
    public static synchronized void postDeploy(boolean started)
    {
        if (started)
            ongoing = false;
    }
}
