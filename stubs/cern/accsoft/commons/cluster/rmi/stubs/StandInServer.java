// Stand-in for an outside business server, used by the README's example and the tests; not part of the library.
package cern.accsoft.commons.cluster.rmi.stubs;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.util.StringUtils;

/**
 * Exports one {@link EchoService} with Spring's RmiServiceExporter at rmi://localhost:port/EchoService-rmiinvoker.
 */
public class StandInServer {

    /**
     * Usage: StandInServer port name
     */
    public static void main(String[] args) throws Exception {
        export(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in server " + args[1] + " at rmi://localhost:" + args[0]);
        Thread.currentThread().join();
    }

    /**
     * Exports the service in a registry of its own on the port. destroy() on the result stops it,
     * registry included, as when a server process ends.
     */
    public static RmiServiceExporter export(int port, final String name) throws RemoteException {
        final Registry registry = LocateRegistry.createRegistry(port);
        RmiServiceExporter exporter = new RmiServiceExporter() {
            @Override
            public void destroy() throws RemoteException {
                super.destroy();
                UnicastRemoteObject.unexportObject(registry, true);
            }
        };
        exporter.setServiceInterface(EchoService.class);
        exporter.setService(new EchoService() {
            public String echo(String text) {
                if (!StringUtils.hasLength(text)) {
                    throw new IllegalArgumentException("Text must not be empty");
                }
                return name + ": " + text;
            }
        });
        exporter.setServiceName(EchoService.class.getSimpleName() + "-rmiinvoker");
        exporter.setRegistryPort(port);
        exporter.afterPropertiesSet();
        return exporter;
    }
}
