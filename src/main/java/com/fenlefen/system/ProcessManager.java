package com.fenlefen.system;

import java.io.File;
import java.io.IOException;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

/**
 * Starts, stops and queries the instances of this host through the startinstance script of the
 * installation: "startinstance -g group -n name" with -d (start detached), -k (stop) or -s
 * (status). The script's exit code is the result: 0 done (for status: running), else failed
 * (for status: not running).
 */
public class ProcessManager
{
    private static final ProcessManager instance = new ProcessManager();

    public static ProcessManager getInstance()
    {
        return instance;
    }

    public int start(String groupID, String serviceID, String groupName, String serviceName)
    {
        return run("-d", groupName, serviceName);
    }

    public int stop(String groupID, String serviceID, String groupName, String serviceName)
    {
        return run("-k", groupName, serviceName);
    }

    public int status(String groupID, String serviceID, String groupName, String serviceName)
    {
        return run("-s", groupName, serviceName);
    }

    private int run(String action, String groupName, String serviceName)
    {
        File script = new File(Config.getBinDir(), "startinstance");
        ProcessBuilder pb = new ProcessBuilder("sh", script.getPath(), "-g", groupName, "-n", serviceName, action);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try
        {
            int rc = pb.start().waitFor();
            Trace.debug("startinstance " + action + " for '" + serviceName + "' in '" + groupName + "' returned " + rc);
            return rc;
        }
        catch (IOException e)
        {
            Trace.error("cannot run " + script, e);
            return -1;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
