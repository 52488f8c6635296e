/*
 * Contract for building a RemoteServer from a url and its service descriptors.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.List;

public interface ServerManager {
    RemoteServer createRemoteServerFor(String url, List<BusinessServiceDescriptor> services);
}
