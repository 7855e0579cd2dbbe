/*
 * Unit of work with one run method, as passed to Service.addWorkItem.
 */
package com.fenlefen.dwe;

public abstract class WorkItem
{
  public abstract void run();
}
