/*
 * Contract for registering a server's services by url, and for fetching one service or all
 * services for an interface.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.List;

public interface ServerRegistry {

    <T extends BusinessService> void registerServicesFor(String url);

    <T extends BusinessService> T getServiceFor(Class<T> clazz);

    <T extends BusinessService> List<T> getAllServices(Class<T> clazz);
}
