/*
 * Picks the DomainService for a target service: when its id matches the local service id, a
 * LocalDomainService acting in-process, otherwise a RemoteDomainService.
 */
package com.fenlefen.api.domain.service;

import com.fenlefen.api.domain.controller.TopologyController;
import com.fenlefen.api.topology.model.Service;

public class DomainServiceFactory {

    public static DomainService getDomainService(Service targetService) {
        TopologyController tc = new TopologyController();
        if(targetService.getId().equals(tc.getLocalServiceId())) {
            return new LocalDomainService(targetService);
        }
        return new RemoteDomainService(targetService);
    }
}
