/*
 * Records which user holds a lock and when it was taken. The one-argument constructor stamps the
 * time in epoch milliseconds, while the no-arg form leaves locker null and timestamp zero.
 */
package com.fenlefen.api.topology.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(
	propOrder = {"locker", "timestamp"}
)
public class Lock {

	@XmlElement String locker;                   // ID of the user that made this lock
	@XmlElement long timestamp;                  // Timestamp when lock was acquired

	
	public Lock(){}
	
	public Lock(String locker) {
		this.locker = locker;
		this.timestamp = System.currentTimeMillis();
	}
	
	public String getLocker() {
		return this.locker;
	}
	
	public void setLocker(String locker) {
		this.locker = locker;
	}

	public long getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
		
	public boolean equals(Object o) {
		if (! (o instanceof Lock)) return false;
		// Two locks match only when both locker and timestamp match. The same user locking at a
		// different millisecond therefore gives an unequal lock.
		return (this.locker.equals(((Lock) o).locker) && this.timestamp == ((Lock) o).timestamp );
	}

	public int hashCode() {
		return java.util.Objects.hash(this.locker, this.timestamp);
	}
}
