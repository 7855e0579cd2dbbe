package com.fenlefen.dwe;

import com.fenlefen.vary.VariantObject;

/**
 * One leg (one direction of one connection) of a transaction recorded by the traffic monitor:
 * the correlation id it belongs to, its event object, whether the process is the server side
 * (inbound) and its number within the correlation id.
 */
public class Leg {
    public final CorrelationID id;
    public final VariantObject vo;
    public final boolean isServer;
    public final int legNo;

    public Leg(CorrelationID id, VariantObject vo, boolean isServer, int legNo) {
        this.id = id;
        this.vo = vo;
        this.isServer = isServer;
        this.legNo = legNo;
    }
}
