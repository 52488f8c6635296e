/*
 * A Spring method replacement that builds a server's service descriptors from its base url, which
 * must be the first argument of the replaced method. Each RMI proxy factory from the subclass's
 * ServiceRegistry is pointed at that url, given the context's invocationFactory bean if present,
 * and initialised. The proxy it yields is then wrapped in a descriptor under its service
 * interface.
 */
package cern.accsoft.commons.cluster.rmi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.MethodReplacer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocationFactory;

public abstract class ServiceBeanReplacer implements MethodReplacer, ApplicationContextAware {

    private static final String INVOCATION_FACTORY_BEAN_NAME = "invocationFactory";

    private RemoteInvocationFactory invocationFactory;
    private ApplicationContext context;

    public abstract ServiceRegistry getServiceRegistry();

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public Object reimplement(Object target, Method method, Object[] args) throws Throwable {
        String url = (String) args[0];
        List<RmiProxyFactoryBean> rawServices = getServiceRegistry().getRawServices();
        List<BusinessServiceDescriptor> ret = new ArrayList<BusinessServiceDescriptor>(rawServices.size());
        for (RmiProxyFactoryBean proxy : rawServices) {
            // With base url U and interface Foo the result is U/Foo-rmiinvoker, and U/ gives the
            // same, since a trailing slash is not doubled.
            proxy.setServiceUrl(url + (url.endsWith("/") ? "" : "/") + proxy.getServiceInterface().getSimpleName()
                    + "-rmiinvoker");
            // The getter fills the field as a side effect, so the next line can read the field
            // directly.
            if (getInvocationFactory() != null) {
                proxy.setRemoteInvocationFactory(invocationFactory);
            }
            // Must run after the url and factory are set, since the Spring factory builds its
            // proxy from them; getObject then returns that proxy.
            proxy.afterPropertiesSet();
            BusinessService service = (BusinessService) proxy.getObject();
            ret.add(new BusinessServiceDescriptor(service, (Class<BusinessService>) proxy.getServiceInterface()));
        }
        return ret;
    }

    /**
     * Cached once found; if the context has no bean of this name, the field stays null and the
     * lookup repeats on each call.
     */
    private RemoteInvocationFactory getInvocationFactory() {
        if (invocationFactory != null) {
            return invocationFactory;
        }
        if (context.containsBean(INVOCATION_FACTORY_BEAN_NAME)) {
            invocationFactory = context.getBean(INVOCATION_FACTORY_BEAN_NAME, RemoteInvocationFactory.class);
        }
        return invocationFactory;
    }

    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
    }
}
