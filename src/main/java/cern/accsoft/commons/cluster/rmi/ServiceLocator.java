package cern.accsoft.commons.cluster.rmi;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The context and registry are built when the class is first loaded. If that fails, the class
 * cannot be used at all.
 */
public class ServiceLocator {

    private static ApplicationContext applicationContext = new ClassPathXmlApplicationContext(new String[] {"cern/accdm/timeseries/access/client/service/remoteApplicationContext.xml"});
    private static ServerRegistry serverRegistry = applicationContext.getBean("serverRegistry", ServerRegistry.class);

    /**
     * Returns the service for the given interface, taking the servers in round-robin.
     * 
     * @param serviceInterface the interface of the requested service
     * @return an instance of the remote service
     */
    public static <T extends BusinessService> T getService(Class<T> serviceInterface) {
        return getServiceFor(serviceInterface);
    }

    /**
     * Returns the service from every server registered for clazz, one per server.
     */
    public static <T extends BusinessService> List<T> getAllServices(Class<T> clazz) {
        return serverRegistry.getAllServices(clazz);
    }

    private static <T extends BusinessService> T getServiceFor(Class<T> interfaceClass) {
        return serverRegistry.getServiceFor(interfaceClass);
    }
}
