/*
 * Abstract Runnable whose subclasses supply all their work in run().
 */
package com.fenlefen.dwe;

public abstract class WorkItem implements Runnable{


  public abstract void run();


}
