/*
 * Background sampler of disk, CPU and memory use through Sigar, feeding both the realtime system
 * overview group and system event log records. run loops until shutdown sets done and closes
 * Sigar, waiting on the Sigar object between calls to monitor. Each pass decides separately
 * whether the realtime and event log periods have elapsed, and samples once if either has. The
 * wait is the highest common factor of the two periods, so one loop can serve both schedules.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.trace.Trace;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class SystemMonitor implements Runnable
{
    /**
     * Also the lock shared by run and shutdown; shutdown closes it and sets it to null.
     */
    private Sigar sigar = new Sigar();
    private long systemMemoryAvailableKB;
    private boolean setMemoryTotal = false;

    private final long rtmFreqMillis;
    private final long logFreqMillis;
    private long lastRtmTime;
    private long lastLogTime;
    private final int threadSleepMillis;  // wait frequency based on greatest common factor of rtm and log frequencies  
    private boolean done = false;
    
    public SystemMonitor (int rtmFreqSeconds, int logFreqSecs)
    {
        rtmFreqMillis = rtmFreqSeconds * 1000;
        logFreqMillis = logFreqSecs * 1000;
        // Example: 10 s and 15 s: i runs from 2 to 10, the last common divisor is 5, so the thread
        // wakes every 5 s. If either period is 0 or 1 the loop does not run and it wakes every
        // second.
        int hcf = 1;
        for (int i=2; i<=Math.min(rtmFreqSeconds, logFreqSecs); i++)
            if (rtmFreqSeconds % i == 0 && logFreqSecs % i == 0)
                hcf = i;
        threadSleepMillis = hcf * 1000;
    }

    /**
     * Resident memory of this process, bytes divided by 1024.
     */
    public static long getMemoryUsedKB (Sigar sigar) throws SigarException
    {
        long pid = sigar.getPid();
        ProcMem procMemory = sigar.getProcMem(pid);
        // Convert to KB
        return procMemory.getResident()/1024;
    }
    
    public static long getSystemMemoryTotal (Sigar sigar) throws SigarException
    {
        Mem mem = sigar.getMem();
        long systemMemoryAvailableKB = mem.getTotal()/1024; // total available memory in KB
        return systemMemoryAvailableKB;
    }
    
    public static long getSystemMemoryUsedKB (Sigar sigar) throws SigarException
    {
        Mem mem = sigar.getMem();
        long systemMemoryUsedKB = mem.getUsed()/1024;
        return systemMemoryUsedKB;
    }
    
    public static long getSystemMemoryUsedPercent (Sigar sigar) throws SigarException
    {
        Mem mem = sigar.getMem();
        return mem.getActualUsed()/1024;
    }
    
    /**
     * getCombined is a fraction, so 0.237 becomes 24.
     */
    public static int getSystemCpuUsedPercent (Sigar sigar) throws SigarException
    {
        CpuPerc cpuPerc = sigar.getCpuPerc();
        double combined = cpuPerc.getCombined();
        // Return as a percent
        return (int)Math.round(combined*100);
    }
    
    /**
     * The result is divided by the core count. Example: 1.5 gives 150, over 4 cores 37.5, rounded
     * to 38; a value above 100 per core, such as 500 on 4 cores, is reported as 0.
     */
    public static int getCpuUsedPercent (Sigar sigar) throws SigarException
    {
        long pid = sigar.getPid();
        CpuInfo cpuInfo = sigar.getCpuInfoList()[0]; // hack: we use 0 since the processors should all be the same
        int totalCores = cpuInfo.getTotalCores();
        ProcCpu procCpu = sigar.getProcCpu(pid);
        double procPercent = procCpu.getPercent()*100;
        if (procPercent > 100 * totalCores)
            procPercent = 0; // Handle the case where CPU usage values are out of range
        procPercent = Math.round(procPercent/totalCores);

        return (int)procPercent;
    }
    
    public static int getFileSystemUsedPercent (Sigar sigar) throws SigarException
    {
        // Measured for the filesystem of the current working directory.
        FileSystemUsage fileSystemUsage = sigar.getFileSystemUsage(".");
        // Return used percent
        double usePercent = fileSystemUsage.getUsePercent(); 
        // The fraction is scaled to a percent, so 0.42 becomes 42.
        return (int)Math.round(usePercent*100);
    }

    private void monitor ()
    {
        try
        {
            long now = System.currentTimeMillis();
            // The 100 ms slack lets a pass that wakes slightly early still count as due: with a 5
            // s period, waking after 4950 ms qualifies. The last times start at 0, so the first
            // pass is always due for an enabled output.
            boolean updateRtm = RealtimeMonitoring.isMonitoringEnabled() && now+100 - lastRtmTime >= rtmFreqMillis;
            boolean updateEventLog = EventLoggers.get().getConfig().isEnabled() && now+100 - lastLogTime >= logFreqMillis;
            
            if (updateRtm || updateEventLog)
            {
                int fileSystemUsedPercent = getFileSystemUsedPercent(sigar);
                int cpuUsedPercent = getCpuUsedPercent(sigar);
                int systemCpuUsedPercent = getSystemCpuUsedPercent(sigar);
                // Get kB
                long systemMemoryUsedKB = getSystemMemoryUsedKB(sigar);
                long memoryUsedKB = getMemoryUsedKB(sigar);
                // Total memory is read once and then kept in the field.
                if (systemMemoryAvailableKB == 0)
                    systemMemoryAvailableKB = getSystemMemoryTotal(sigar);

                if (updateRtm)
                {
                    MetricGroup systemOverview = RealtimeMonitoring.getSystemOverviewMetrics();

                    if (systemOverview != null)
                    {
                        systemOverview.setValue("diskUsedPercent", fileSystemUsedPercent);
                        systemOverview.setValue("cpuUsed", cpuUsedPercent);
                        systemOverview.setValue("systemCpu", systemCpuUsedPercent);
                        systemOverview.setValue("systemMemoryUsed", (int)systemMemoryUsedKB);
                        systemOverview.setValue("memoryUsed", (int)memoryUsedKB);
                        
                        // Total system memory is published only once per monitor.
                        if (!setMemoryTotal)
                        {
                            systemOverview.setValue("systemMemoryTotal", (int)systemMemoryAvailableKB);
                            setMemoryTotal = true;
                        }
                    }
                    // Updated even when the overview group is null, so the period keeps running
                    // either way.
                    lastRtmTime = now;
                }
    
                if (updateEventLog)
                {
                    EventLoggers.get().log
                        ("type", "system",
                         "time", now,
                         "diskUsed", fileSystemUsedPercent,
                         "instCpu", cpuUsedPercent,
                         "sysCpu", systemCpuUsedPercent,
                         "instMem", memoryUsedKB,
                         "sysMem", systemMemoryUsedKB,
                         "sysMemTotal", systemMemoryAvailableKB);
                    
                    // Each output keeps its own last time, so a pass can serve one output and not
                    // the other.
                    lastLogTime = now;
                }
            }
        }
        catch (SigarException e)
        {
            // Errors are logged and only this pass ends; run keeps looping and the next pass tries
            // again.
            Trace.fatal("Sigar error during system monitoring", e);
        }
        catch (Throwable e)
        {
            Trace.error("System monitoring error", e);
        }
    }
    
    public void shutdown ()
    {
        Sigar s = sigar;
        // A repeated call returns here, since the first call cleared sigar.
        if (s == null)
            return;
        // run holds this lock except while waiting, so done is set only between passes; no notify
        // is sent, so the loop ends when its current wait times out.
        synchronized (s)
        {
            done = true;
            if (sigar != null)
            {
                sigar.close();
                sigar = null;
            }
        }
    }
    
    public void run ()
    {
        // If global metrics monitoring is not enabled, this thread should never wake up
        if (!GlobalMetricsMonitorWrapper.isMonitoringEnabled())
            return;

        // The lock is held across monitor and released only inside wait, which is when shutdown
        // can get in.
        synchronized (sigar)
        {
            while (!done)
            {
                monitor();
                // An interrupt only ends the current wait; the loop continues until done is set.
                try {sigar.wait(threadSleepMillis);} catch (InterruptedException e) {}
            }
        }
    }
}
