/*
 * Java handle for a native metric target. The constructors create the native object and keep the
 * returned cookie, which identifies it for rename and, as parent cookie, for child targets. Metric
 * updates, name and id are read and written natively. getKey builds a string that identifies a
 * target by type, name and its chain of parents.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.reporting.rtm.api.MetricGroupType;

public class StatTarget
{
    private final MetricGroupType monitoredType;
    private final StatTarget parent;
    /**
     * Handle returned by createStatTarget; root targets pass 0 as their parent cookie.
     */
    private final long cookie;

    public StatTarget (String name, MetricGroupType monitoredType)
    {
        this.cookie = createStatTarget(name, monitoredType.getName(), 0);
        this.monitoredType = monitoredType;
        parent = null;
    }

    public StatTarget (String name, MetricGroupType monitoredType, StatTarget parent)
    {
        // parent must be non-null, since its cookie is read here.
        this.cookie = createStatTarget(name, monitoredType.getName(), parent.cookie);
        this.monitoredType = monitoredType;
        this.parent = parent;
    }

    private static native long createStatTarget (String name, String typeName, long parentCookie);
    private static native void renameStatTarget (long cookie, String typeName, String newName);

    public native void incrementMetric (String metricName, int increment);
    public native void setMetricValue (String metricName, int value);
    public native String getName ();
    public native int getId ();
    
    public void rename (String newName) {renameStatTarget(cookie, monitoredType.getName(), newName);}

    public MetricGroupType getMonitoredType () {return monitoredType;}
    public StatTarget getParent () {return parent;}
    /**
     * Example: target "a" of type "T" under parent "b" of type "P" gives "T:a/P:b"; the name comes
     * from native getName, so it follows renames.
     */
    public String getKey ()
    {
        StringBuffer key = new StringBuffer();
        key.append(monitoredType.getName());
        key.append(':');
        key.append(getName());
        if (parent != null)
        {
            key.append('/');
            key.append(parent.getKey());
        }
        return key.toString();
    }
}
