/*
 * Subclasses supply the RMI proxy factories from which each server's services are built.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.List;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

public abstract class ServiceRegistry {

    public abstract List<RmiProxyFactoryBean> getRawServices();
}
