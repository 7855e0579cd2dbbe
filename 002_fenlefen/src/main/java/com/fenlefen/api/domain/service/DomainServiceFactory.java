/*
 * Chooses how to reach a target service's domain data: a target whose id equals the local service
 * id gets an in-process LocalDomainService, and any other target gets a RemoteDomainService.
 */
package com.fenlefen.api.domain.service;

import com.fenlefen.api.domain.controller.TopologyController;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.groupsettings.GroupSettingsService;

public class DomainServiceFactory {

  public static DomainService getDomainService(Service target) {

    TopologyController tc = new TopologyController();
    GroupSettingsService groupSettingsService =(GroupSettingsService) CoreServiceRegistry.getInstance().getService(GroupSettingsService.class);

    // target and its id must be non-null, or this comparison throws NullPointerException.
    if (target.getId().equals(tc.getLocalServiceId())) {

      return new LocalDomainService(target, groupSettingsService);

    }

    else {

      return new RemoteDomainService(target);
    }

  }


}
