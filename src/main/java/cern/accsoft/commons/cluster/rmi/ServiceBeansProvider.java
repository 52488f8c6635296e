/*
 * Supplies the service bean names and the server urls to register.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.List;

public interface ServiceBeansProvider {
    List<String> getBeanNames();

    List<String> getServers();
}
