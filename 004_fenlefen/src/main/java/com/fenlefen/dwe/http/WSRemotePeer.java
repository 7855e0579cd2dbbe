/*
 * Pairs a cached connection with its URL; onUpgrade returns one for an upgraded websocket peer.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;

public class WSRemotePeer {
    public CachedConnection con;
    public String url;

    public WSRemotePeer (CachedConnection c, String u) {
        con = c;
        url = u;
    }
}
