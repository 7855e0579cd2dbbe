/*
 * Polls process and host resource usage through Sigar and writes it into the system overview
 * metric group. Each pass of the loop in run calls monitor, which reads disk, CPU and memory
 * figures and stores them with setValue, then waits THREAD_SLEEP milliseconds on the Sigar
 * object's monitor. shutdown sets done and closes Sigar under that same lock, so the loop ends
 * once its current wait returns.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.reporting.rtm.api.MetricException;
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
	
	/**
	 * Wait between polls in milliseconds; the constructor replaces the default, e.g. 5 seconds
	 * becomes 5000.
	 */
	private int THREAD_SLEEP = 3000;// 3 SECONDS
	
	private Sigar sigar = new Sigar();
	private boolean done = false;
	/**
	 * Set after the first successful pass so the host's total memory is written only once.
	 */
	private boolean setMemoryTotal = false;
	
	public SystemMonitor(int pollingIntervalSeconds){
		THREAD_SLEEP = pollingIntervalSeconds * 1000;
	}
	
	 public static long getMemoryUsedKB(Sigar sigar) throws SigarException {
		  long pid = sigar.getPid();
		  ProcMem procMemory = sigar.getProcMem(pid);
		  return procMemory.getResident() / 1024;
	}

	 
	 public static long getSystemMemoryTotal(Sigar sigar) throws SigarException {
		  Mem mem = sigar.getMem();
		  long systemMemoryAvailableKB = mem.getTotal() / 1024;
		  return systemMemoryAvailableKB;
	}
	 

	 public static long getSystemMemoryUsedKB(Sigar sigar) throws SigarException {
		  Mem mem = sigar.getMem();
		  return mem.getUsed() / 1024;
	}
	 
	 
	 public static long getSystemMemoryUsedPercent(Sigar sigar) throws SigarException {
		  Mem mem = sigar.getMem();
		  long systemUsedKB = mem.getActualUsed() / 1024;
		  return systemUsedKB;
	}
	 
	 public static int getSystemCpuUsedPercent(Sigar sigar) throws SigarException {
		  // The combined fraction is scaled to a whole percentage, e.g. 0.374 becomes 37.4 and
		  // rounds to 37.
		  CpuPerc cpuPerc = sigar.getCpuPerc();
		  double combined = cpuPerc.getCombined();
		  return (int) Math.round(combined* 100);
	}

	 public static int getCpuUsedPercent(Sigar sigar) throws SigarException {
		  long pid = sigar.getPid();
		  // Only the first CPU info entry is used for the core count.
		  CpuInfo cpuInfo = sigar.getCpuInfoList()[0];
		  int totalCores =  cpuInfo.getTotalCores();
		  ProcCpu procCpu = sigar.getProcCpu(pid);
		  double procPercent =  procCpu.getPercent() * 100;// 900% or such
		  // A reading above 100 per core is treated as 0; otherwise it is divided by the core
		  // count, e.g. getPercent 2.5 gives 250, and with 4 cores 250/4 = 62.5 rounds to 63.
		  if (procPercent > 100 * totalCores){
			  procPercent = 0;
		  }
		  // Normalize this into a range of 0-100
		  procPercent = Math.round(procPercent/totalCores);
		  return (int)procPercent;
	}
	 
	 public static int getFileSystemUsedPercent(Sigar sigar) throws SigarException {
		// . is the current working directory of the JVM
		FileSystemUsage fileSystemUsage = sigar.getFileSystemUsage(".");
		// Uses the file system holding the working directory; a fraction of 0.815 gives 81.5,
		// which Math.round turns into 82.
		int percent = (int)Math.round(fileSystemUsage.getUsePercent() * 100);
		return percent;
	 }

    
	private void monitor()
	{

		MetricGroup systemOverview = RealtimeMonitoring.getSystemOverviewMetrics();
		if (systemOverview == null) {
			// No system overview metrics available. Nothing to update.
			return;
		}
		// Every reading is taken before any value is stored, so a failure in any reading leaves
		// all five metrics of this pass unset.
		try {
			int fileSystemUsedPercent = getFileSystemUsedPercent(sigar);
			int cpuUsedPercent = getCpuUsedPercent(sigar);
			// This is different than cpuUsedPercent which is how much of the machine the process is using, this is system
			int systemCpuUsedPercent = getSystemCpuUsedPercent(sigar);
			long systemMemoryUsedKB = getSystemMemoryUsedKB(sigar);
			long memoryUsedKB = getMemoryUsedKB(sigar);
			systemOverview.setValue("diskUsedPercent", fileSystemUsedPercent);
			systemOverview.setValue("cpuUsed", cpuUsedPercent);
			systemOverview.setValue("systemCpu", systemCpuUsedPercent);
			// The long KB counts are narrowed to int because setValue takes an int.
			systemOverview.setValue("systemMemoryUsed", (int)systemMemoryUsedKB);
			systemOverview.setValue("memoryUsed", (int)memoryUsedKB);

			if(!setMemoryTotal){
				long systemMemoryAvailableKB = getSystemMemoryTotal(sigar);
				systemOverview.setValue("systemMemoryTotal",(int)systemMemoryAvailableKB);
				setMemoryTotal = true;
			}
		} catch(SigarException e) {
			// Failures are logged and not rethrown, so the loop in run carries on at the next
			// interval.
			Trace.fatal("Sigar error", e);
		}
		catch (MetricException e) {
			Trace.error(e);
		}
		catch(Throwable e) {
			Trace.error(e);
		}
	}

	public void shutdown()
	{
		// Copied to a local so the null check and the lock use the same object even if the field
		// is cleared meanwhile.
		Sigar s = sigar;
		if (s == null)
			return;
		synchronized (s)
		{
			// No notify is sent, so a running loop sees done only after its timed wait ends.
			done = true;
			if (sigar != null) {
				sigar.close();
				sigar = null;
			}
		}
	}

	@Override
	public void run() {

		// check if monitoring is enabled or not. return if disabled
		if ( !GlobalMetricsMonitorWrapper.isMonitoringEnabled() ) 
			return;

		// wait needs the caller to hold this monitor and releases it while sleeping, which is what
		// lets shutdown enter its synchronized block.
		synchronized (sigar)
    {
		  while (!done)
      {
		    monitor();
		    // An interrupt only ends the wait early; the loop then checks done again.
		    try {
		      sigar.wait(THREAD_SLEEP);
		    } catch (InterruptedException ie) {}
      }
    }
	}

	
}
