/*
 * Exposes bootstrap entry points that create a group, a service or a new entity ID through the
 * inherited validate-and-persist methods, with no HTTP headers involved.
 */
package com.fenlefen.api.topology;

import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;

import java.util.List;

public class OfflineTopologyService extends InternalTopologyService {


    public Group createBootstrapGroup ( Group group ) throws Exception {
        return validateAndPersistNewGroup( null, group );
    }

    public String getNextTopologyIdBootstrap( Topology.EntityType type ) throws Exception {
        return generateTopologyEntityID( type );
    }

    /**
     * The port, certificates and username are forwarded unchanged; every other argument is fixed.
     */
    public Service createBootstrapService ( String groupID, int servicesPort, Service service, List<String> certificates, String username ) throws Exception {
        return validateAndPersistNewService( groupID, servicesPort, service, certificates, "", "", null, username );
    }
}
