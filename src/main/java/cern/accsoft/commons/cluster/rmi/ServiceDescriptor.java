package cern.accsoft.commons.cluster.rmi;

/**
 * A service, the interface it is registered under and the server it belongs to.
 */
class ServiceDescriptor<T> {

    private final T service;
    private final Class<T> serviceClass;
    private RemoteServer server;

    ServiceDescriptor(T service, Class<T> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    T getService() {
        return service;
    }

    Class<T> getServiceClass() {
        return serviceClass;
    }

    RemoteServer getServer() {
        return server;
    }

    void setServer(RemoteServer server) {
        this.server = server;
    }
}
