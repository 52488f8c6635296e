/*
 * Contract for choosing a server's service and tracking, per call, which servers were already
 * tried.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.Set;

public interface ServerScheduler {

    <T extends BusinessService> T getServiceFrom(Set<RemoteServer> servers, Class<T> clazz);

    void markServerAsUsed(RemoteServer server);

    void releaseCurrentlyUsedServers();
}
