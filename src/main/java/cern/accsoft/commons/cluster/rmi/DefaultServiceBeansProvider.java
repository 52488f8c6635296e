package cern.accsoft.commons.cluster.rmi;

import java.util.List;

/**
 * Holds the bean names and server urls as given. The lists are kept by reference, so later changes
 * to them show through.
 */
public class DefaultServiceBeansProvider implements ServiceBeansProvider {

    private final List<String> beanNames;
    private final List<String> servers;

    /**
     * Constructor
     * 
     * @param names the names of the service beans
     * @param servers the server urls
     */
    public DefaultServiceBeansProvider(List<String> names, List<String> servers) {
        this.beanNames = names;
        this.servers = servers;
    }

    @Override
    public List<String> getBeanNames() {
        return beanNames;
    }

    @Override
    public List<String> getServers() {
        return servers;
    }
}
