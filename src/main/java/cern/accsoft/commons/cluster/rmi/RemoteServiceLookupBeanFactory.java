/*
 * A Spring FactoryBean that turns the bean names from a ServiceBeansProvider into the
 * RmiProxyFactoryBean factories themselves, looked up in the owning bean factory, so callers can
 * reconfigure them. Spring must inject both the bean factory and the provider before getObject
 * runs.
 */
package cern.accsoft.commons.cluster.rmi;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.util.CollectionUtils;

public class RemoteServiceLookupBeanFactory implements FactoryBean<List<RmiProxyFactoryBean>>, BeanFactoryAware {

    private BeanFactory factory;
    private ServiceBeansProvider beansProvider;

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.factory = beanFactory;
    }

    @Override
    public List<RmiProxyFactoryBean> getObject() throws Exception {
        List<String> beanNames = beansProvider.getBeanNames();
        // A null or empty name list yields an empty list; each name that is present must resolve
        // to an RmiProxyFactoryBean, or Spring's typed getBean throws.
        if (CollectionUtils.isEmpty(beanNames)) {
            return new ArrayList<RmiProxyFactoryBean>(0);
        }
        List<RmiProxyFactoryBean> ret = new ArrayList<RmiProxyFactoryBean>(beanNames.size());
        for (String beanName : beanNames) {
            // In Spring, if you want to get a FactoryBean instead of the object created by the factory, you have to
            // prefix the bean with '&'
            ret.add(factory.getBean("&" + beanName, RmiProxyFactoryBean.class));
        }
        return ret;
    }

    public Class<?> getObjectType() {
        return List.class;
    }

    /**
     * Not a singleton, so every request for this bean repeats the lookup and builds a new list.
     */
    public boolean isSingleton() {
        return false;
    }

    public void setBeansProvider(ServiceBeansProvider beansProvider) {
        this.beansProvider = beansProvider;
    }

}
