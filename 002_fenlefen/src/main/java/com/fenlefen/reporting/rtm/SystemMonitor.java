/*
 * Polls process and system figures through Sigar on a background thread and publishes them to two
 * outputs: the realtime system overview metric group and the event log. Each output has its own
 * frequency and last-update time. The thread sleeps for the highest common factor of the two
 * frequencies, so both deadlines fall on a poll. The Sigar instance also serves as the lock and
 * wait object that shutdown uses to stop the loop.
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

public class SystemMonitor implements Runnable {
    private final Sigar sigar;
    private final long pid;
    private final int numCpuCores;
    /**
     * Read once in the constructor and reused in every report.
     */
    private final long systemMemoryAvailableKB;

    private final long rtmFreqMillis;
    private final long logFreqMillis;
    /**
     * Both start at zero, so the first poll after start updates every enabled output.
     */
    private long lastRtmTime;
    private long lastLogTime;

    /**
     * Always at least 1000 ms, so the timed wait in run never becomes an unbounded wait(0).
     */
    private final int threadSleepMillis;
    /**
     * Written in shutdown and read in run, both while holding the sigar lock.
     */
    private boolean done = false;

    /**
     * With zero frequencies the monitor polls every second.
     */
    public SystemMonitor() {
        this(0, 0);
    }

    public SystemMonitor(int rtmFreqSeconds, int logFreqSecs) {
        sigar = new Sigar();
        pid = sigar.getPid();

        try {
            // Converts bytes to KB.
            systemMemoryAvailableKB = sigar.getMem().getTotal() / 1024;
          
        } catch (SigarException e) {
            throw new RuntimeException("Error reading available system memory", e);
        }

        try {
            // The core count comes from the first CPU entry's total cores, and it later scales the
            // process CPU reading.
            CpuInfo cpuInfo = sigar.getCpuInfoList()[0];
            numCpuCores = cpuInfo.getTotalCores();

        } catch (SigarException e) {
            throw new RuntimeException("Error reading number of CPU cores", e);
        }

        rtmFreqMillis = rtmFreqSeconds * 1000;
        logFreqMillis = logFreqSecs * 1000;

        // Work out the highest common factor of the two monitoring frequencies, so we can poll at the correct times.
        int hcf = 1;
        // Example: frequencies of 10 and 15 s give hcf 5, so a poll every 5 s hits both deadlines.
        // If either frequency is 0, the loop does not run and polling happens every second.
        for (int i = 2; i <= Math.min(rtmFreqSeconds, logFreqSecs); i++) {
        	if (rtmFreqSeconds % i == 0 && logFreqSecs % i == 0) {
        		hcf = i;
        	}
        }
        
        threadSleepMillis = hcf * 1000;
    }
    
    public long getMemoryUsedKB() throws SigarException {
        ProcMem procMemory = sigar.getProcMem(pid);
        return procMemory.getResident() / 1024; 
    }

    public long getSystemMemoryTotal() {
    	return this.systemMemoryAvailableKB;
    }
    
    public long getSystemMemoryUsedKB() throws SigarException {
        Mem mem = sigar.getMem();
        // Integer division truncates the KB figure.
        long systemMemoryUsedKB = ((mem.getUsed() / 1024));

        return systemMemoryUsedKB;
    }
    
    /**
     * Despite the name, this returns Sigar's actual used memory in KB, not a percentage.
     */
    public long getSystemMemoryUsedPercent() throws SigarException {
        Mem mem = sigar.getMem();
        return mem.getActualUsed() / 1024;
  }

    public int getSystemCpuUsedPercent() throws SigarException {
        CpuPerc cpuPerc = sigar.getCpuPerc();
        double combined = cpuPerc.getCombined();
        // The combined load is a fraction, so 0.237 becomes 24.
        return (int) Math.round(combined * 100);

    }

    public int getNumCpuCores() {
        return numCpuCores;
    }

    public int getCpuUsedPercent() throws SigarException {
        ProcCpu procCpu = sigar.getProcCpu(pid);
        // Example: on 4 cores, a reading of 2.5 gives 250, which divided by 4 and rounded is 63;
        // any reading above 400 is reported as 0.
        double procPercent = procCpu.getPercent() * 100.0;
        // Readings above 100 per core are reported as 0.
        if (procPercent > 100 * numCpuCores) {
            procPercent = 0.0;
        }

        procPercent = Math.round(procPercent / numCpuCores);
        return (int) procPercent;
    }

    public int getFileSystemUsedPercent() throws SigarException {
        // Measures the file system that holds the current working directory; a fraction of 0.4567
        // becomes 46.
        FileSystemUsage fileSystemUsage = sigar.getFileSystemUsage(".");
        return (int) Math.round(fileSystemUsage.getUsePercent() * 100);
    }
    
    private void monitor() {
        try {
            long now = System.currentTimeMillis();

            // The 100 ms of slack lets a poll that wakes slightly early still count. With a 10000
            // ms frequency, a last update at 10000 and now at 19950, the check gives 19950 + 100 -
            // 10000 = 10050 and passes. Without the slack, the update would wait a whole extra
            // sleep.
            boolean updateRtm = RealtimeMonitoring.isMonitoringEnabled() && now + 100 - lastRtmTime >= rtmFreqMillis;
            boolean updateEventLog = EventLoggers.get().getConfig().isEnabled() && now + 100 - lastLogTime >= logFreqMillis;

            if (updateRtm || updateEventLog) {

                // Readings are taken once and shared, so a poll that updates both outputs reports
                // identical numbers to each.
                int fileSystemUsedPercent = getFileSystemUsedPercent();
                int cpuUsedPercent = getCpuUsedPercent();
                int systemCpuUsedPercent = getSystemCpuUsedPercent();
                long systemMemoryUsedKB = getSystemMemoryUsedKB();

            	long memoryUsedKB = getMemoryUsedKB();
            	
                if (updateRtm) {
                    MetricGroup systemOverview = RealtimeMonitoring.getSystemOverviewMetrics();
                    if (systemOverview != null) {
                        systemOverview.setValue("diskUsedPercent", fileSystemUsedPercent);
                        systemOverview.setValue("cpuUsed", cpuUsedPercent);
                        systemOverview.setValue("systemCpu", systemCpuUsedPercent);
                        // MetricGroup values are set as int, so the long KB figures are narrowed.
                        systemOverview.setValue("systemMemoryUsed", (int) systemMemoryUsedKB);
                        systemOverview.setValue("memoryUsed", (int) memoryUsedKB);
                        systemOverview.setValue("systemMemoryTotal", (int) systemMemoryAvailableKB);
                    }

                    // Each last-update time advances only when its own output was updated, which
                    // keeps the two schedules independent.
                    lastRtmTime = now;
                }

                if (updateEventLog) {
                    EventLoggers.get().log(new Object[] {
                        "type", "system",
                        "time", now,
                        "diskUsed", fileSystemUsedPercent,
                        "instCpu", cpuUsedPercent,
                        "sysCpu", systemCpuUsedPercent,
                        "instMem", memoryUsedKB,
                        "sysMem", systemMemoryUsedKB,
                        "sysMemTotal", systemMemoryAvailableKB
                    });

                    lastLogTime = now;
                }
            }

        } catch (SigarException e) {
            Trace.fatal("Sigar error during system monitoring", e);

        } catch (Throwable t) {
            Trace.error("System monitoring error", t);
        }
    }

    /**
     * Signal the thread to shut down
     */
    public void shutdown() {
        // Taking the sigar lock waits until run is in its timed wait, so done is never set in the
        // middle of a poll.
        synchronized (sigar) {
            done = true;
            if (sigar != null) {
                sigar.close();
            }
        }
    }

    @Override
    public void run() {
    	// This check runs once; if both outputs are off at start, the thread ends, and enabling
    	// them later does not restart it.
    	if (!GlobalMetricsMonitorWrapper.isMonitoringEnabled()) {
    		// Don't run if monitoring isn't enabled
    		return;
    	}
    	
        synchronized (sigar) {
            while (!done) {
                monitor();

                try {
                    // wait releases the lock during the sleep so shutdown can get in, and an
                    // interrupt just starts the next pass of the loop.
                    sigar.wait(threadSleepMillis);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
    }
}
