/*
 * Keeps, for each service interface, the set of servers offering it, and hands out services
 * through a ServerScheduler. Registration takes a server's raw descriptors from the subclass,
 * wraps each in a dynamic proxy, and files the resulting RemoteServer under every interface it
 * offers. Each proxy call marks its server as used for the current thread and forwards to the raw
 * service. On a connection-type failure anywhere in the cause chain, it asks the registry for
 * another server until one answers or none are left. The marks are cleared when the outer call
 * ends.
 */
package cern.accsoft.commons.cluster.rmi;

import java.io.EOFException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.util.CollectionUtils;

public abstract class ServerRegistryImpl implements ServerRegistry {
    /**
     * The per-class sets are copy-on-write, so readers can iterate them after releasing the lock.
     */
    private final Map<Class<? extends BusinessService>, Set<RemoteServer>> remoteServers;
    private final ServerScheduler serverScheduler;
    private final ServerManager serverManager;
    private final ReadWriteLock lock;

    /**
     * Also called during construction for each configured url, before any subclass constructor
     * body has run; the list must be non-empty, since RemoteServer rejects an empty one.
     */
    public abstract List<BusinessServiceDescriptor> getServerServices(String url);

    public ServerRegistryImpl(ServiceBeansProvider serviceBeansProvider, ServerScheduler scheduler) {
        this.remoteServers = new HashMap<Class<? extends BusinessService>, Set<RemoteServer>>();
        this.lock = new ReentrantReadWriteLock();
        if (serviceBeansProvider == null) {
            throw new IllegalArgumentException("You must specify a service beans provider");
        }
        this.serverScheduler = scheduler;
        this.serverManager = new SimpleServerManager();
        // Runs last because registration needs the map, the lock and the manager already assigned;
        // a url that fails here aborts construction.
        for (String url : serviceBeansProvider.getServers()) {
            registerServicesFor(url);
        }
    }

    @Override
    public <T extends BusinessService> void registerServicesFor(String url) {
        List<BusinessServiceDescriptor> services = getServerServices(url);
        RemoteServer remoteServer = serverManager.createRemoteServerFor(url, services);
        for (BusinessServiceDescriptor service : services) {
            Lock write = lock.writeLock();
            try {
                write.lock();
                // Registering the same url again leaves the earlier RemoteServer in place, because
                // the set ignores an entry equal by url.
                if (!remoteServers.containsKey(service.getServiceClass())) {
                    remoteServers.put(service.getServiceClass(), new CopyOnWriteArraySet<RemoteServer>());
                }
                remoteServers.get(service.getServiceClass()).add(remoteServer);
            } finally {
                write.unlock();
            }
        }
    }

    @Override
    public <T extends BusinessService> T getServiceFor(Class<T> clazz) {
        Lock read = lock.readLock();
        Set<RemoteServer> servers;
        try {
            read.lock();
            // Only the map read is locked; the returned set may change afterwards without failing
            // iteration, and an unregistered class gives null, which the scheduler rejects.
            servers = remoteServers.get(clazz);
        } finally {
            read.unlock();
        }
        return serverScheduler.getServiceFrom(servers, clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BusinessService> List<T> getAllServices(Class<T> clazz) {
        Lock read = lock.readLock();
        Set<RemoteServer> servers;
        try {
            read.lock();
            servers = remoteServers.get(clazz);
        } finally {
            read.unlock();
        }
        // Both null (class never registered) and empty end in IllegalArgumentException.
        if (CollectionUtils.isEmpty(servers)) {
            throw new IllegalArgumentException("No servers defined for class [" + clazz.getCanonicalName() + "]");
        }
        // One proxy per server, in the set's insertion order; each cast to T is unchecked.
        List<T> services = new ArrayList<T>(servers.size());
        for (RemoteServer server : servers) {
            services.add((T) server.getServiceFor(clazz));
        }
        return services;
    }

    /**
     * Wraps every raw service in a proxy that handles failover; it is the only manager this
     * registry uses, so every registered service is such a proxy.
     */
    private class SimpleServerManager implements ServerManager {

        @Override
        public RemoteServer createRemoteServerFor(String url, List<BusinessServiceDescriptor> services) {
            // The raw descriptor stays inside the handler and the new one holds the proxy;
            // RemoteServer links both to the same server.
            List<BusinessServiceDescriptor> proxies = new ArrayList<BusinessServiceDescriptor>(services.size());
            for (BusinessServiceDescriptor descriptor : services) {
                BusinessService proxy = createProxyFor(descriptor);
                // the proxy gets its own descriptor, separate from the one of the raw service
                proxies.add(new BusinessServiceDescriptor(proxy, descriptor.getServiceClass()));
            }
            return RemoteServer.createServerFrom(url, proxies);
        }

        private BusinessService createProxyFor(BusinessServiceDescriptor descriptor) {
            // Defined in this class's loader, so the service interface must be visible from it;
            // the proxy implements both the service interface and BusinessServiceProxy.
            return (BusinessService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
                    descriptor.getServiceClass(), BusinessServiceProxy.class}, new RemoteServiceHandler(descriptor));
        }

        private class RemoteServiceHandler implements InvocationHandler {

            private final BusinessServiceDescriptor descriptor;

            public RemoteServiceHandler(BusinessServiceDescriptor descriptor) {
                this.descriptor = descriptor;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Matched by name alone, so this returns the raw descriptor without scheduling;
                // RemoteServer and retry rely on it to reach the underlying service and its
                // server.
                if ("getServiceDescriptor".equals(method.getName())) {
                    return descriptor;
                }
                try {
                    // Marking first puts this server in the thread's used set, so any retry skips
                    // it.
                    serverScheduler.markServerAsUsed(descriptor.getServer());
                    return method.invoke(descriptor.getService(), args);
                } catch (InvocationTargetException e) {
                    // The exception wraps whatever the raw service threw; other failures are
                    // rethrown as that original cause.
                    if (isConnectFailure(e)) {
                        // something went wrong. Try to recover as if the server had not been found while scheduling
                        // and recall this method too see if someone is up and running.
                        return retry(method, args);
                    }
                    throw e.getCause();
                } finally {
                    // Also runs after retries, so every mark gathered during one call is dropped
                    // before the next call on this thread.
                    serverScheduler.releaseCurrentlyUsedServers();
                }
            }

            /**
             * Loops until a call succeeds, a non-connection failure is rethrown, or the scheduler
             * runs out. Example with servers a, b, c, last pick a, and a failing: the scheduler
             * yields b; if b fails it is marked and c follows; if c fails too, all three are
             * marked and the loop ends with RuntimeException.
             */
            private Object retry(Method method, Object[] args) throws Throwable {
                Class<? extends BusinessService> serviceClass = descriptor.getServiceClass();
                while (true) {
                    try {
                        // The cast holds because every registered service is built by
                        // createProxyFor; the descriptor it returns is the raw one, so the
                        // invocation below does not pass through another proxy.
                        BusinessServiceProxy proxy = (BusinessServiceProxy) getServiceFor(serviceClass);
                        BusinessServiceDescriptor proxyDesc = proxy.getServiceDescriptor();
                        // this servers should not be used in the next calls to retry
                        serverScheduler.markServerAsUsed(proxyDesc.getServer());
                        return method.invoke(proxyDesc.getService(), args);
                    } catch (SimpleServerScheduler.NoServersFoundException e) {
                        throw new RuntimeException(
                                "Service not available at this time. Please contact support or try again later.");
                    } catch (InvocationTargetException ex) {
                        if (!isConnectFailure(ex)) {
                            throw ex.getCause();
                        }
                    }
                }
            }

            /**
             * Walks the chain starting with the wrapper itself, so a connection error wrapped at
             * any depth counts, and the loop ends when getCause returns null.
             */
            private boolean isConnectFailure(InvocationTargetException e) {
                Throwable cause = e;
                while (cause != null) {
                    if (isConnectFailure(cause)) {
                        return true;
                    }
                    cause = cause.getCause();
                }
                return false;
            }

            /**
             * These types count as the server being unreachable or gone; every other failure
             * reaches the caller without a retry.
             */
            private boolean isConnectFailure(Throwable t) {
                return (t instanceof ConnectException || t instanceof ConnectIOException
                        || t instanceof UnknownHostException || t instanceof NoSuchObjectException || t instanceof EOFException);
            }
        }
    }
}
