/*
 * Represents one server, identified by its url, together with the descriptors of the services it
 * offers. The factory checks the url and the list, then points each descriptor back at this
 * server. For proxies, the descriptor that the proxy itself returns is pointed back too. Lookup by
 * interface class returns the first matching service. Equality and hashing use only the url.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

class RemoteServer {
    private final String url;
    private final List<BusinessServiceDescriptor> descriptors;

    /**
     * The constructor is private, so this factory is the only way in, and the descriptors are
     * linked only after both fields are assigned.
     */
    static RemoteServer createServerFrom(String url, List<BusinessServiceDescriptor> descriptors) {
        RemoteServer server = new RemoteServer(url, descriptors);
        server.updateServices();
        return server;
    }

    private RemoteServer(String url, List<BusinessServiceDescriptor> descriptors) {
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url must not be empty");
        }
        if (CollectionUtils.isEmpty(descriptors)) {
            throw new IllegalArgumentException("Services collection must not be empty");
        }
        this.url = url;
        this.descriptors = descriptors;
    }

    private void updateServices() {
        for (BusinessServiceDescriptor descriptor : descriptors) {
            descriptor.setServer(this);
            if (descriptor.getService() instanceof BusinessServiceProxy) {
                // The second instance of descriptor is the one returned by
                // BusinessServiceProxy.getServiceDescriptor, so it needs to be updated as well.
                BusinessServiceProxy proxy = (BusinessServiceProxy) descriptor.getService();
                proxy.getServiceDescriptor().setServer(this);
            }
        }
    }

    String getUrl() {
        return url;
    }

    <T extends BusinessService> BusinessService getServiceFor(Class<T> clazz) {
        // Matching is by exact class equality, so a subinterface does not match, and an unknown
        // class raises IllegalStateException instead of returning null.
        for (BusinessServiceDescriptor descriptor : descriptors) {
            if (descriptor.getServiceClass().equals(clazz)) {
                return descriptor.getService();
            }
        }
        throw new IllegalStateException("Cannot find server service for class [" + clazz.getCanonicalName() + "]");
    }

    /**
     * Two servers with the same url are equal whatever their descriptors, so a set keeps only the
     * first one added.
     */
    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemoteServer other = (RemoteServer) obj;
        return url.equals(other.url);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Server url: ").append(url);
        return builder.toString();
    }
}
