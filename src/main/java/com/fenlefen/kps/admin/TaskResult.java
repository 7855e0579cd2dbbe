/*
 * Holds a status code and a description as a JAXB root element named taskResult; AdminAsync
 * returns these when tasks are started and polled.
 */
package com.fenlefen.kps.admin;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of starting or polling a KPS admin task: an HTTP-style status and a description.
 */
@XmlRootElement(name="taskResult")
public class TaskResult {

	private int status;
	private String description;

	/**
	 * JAXB needs a no-argument constructor to build the object when unmarshalling.
	 */
	public TaskResult() {
	}

	public TaskResult(int status, String description) {
		this.status = status;
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TaskResult)) {
			return false;
		}
		TaskResult other = (TaskResult) o;
		// Equality is by value, so a new result with status 200 and "Operation complete." equals
		// AdminAsync.TASK_COMPLETE.
		return status == other.status && (description == null ? other.description == null : description.equals(other.description));
	}

	@Override
	public int hashCode() {
		return status * 31 + (description == null ? 0 : description.hashCode());
	}
}
