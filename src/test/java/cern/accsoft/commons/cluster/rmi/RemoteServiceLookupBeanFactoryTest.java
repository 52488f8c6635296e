/*
 * Checks that the factory yields an empty list, not an error, when its provider gets null for bean
 * names and one url.
 */
package cern.accsoft.commons.cluster.rmi;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class RemoteServiceLookupBeanFactoryTest {

    @Test
    public void givesAnEmptyListWhenTheProviderHasNoBeanNames() throws Exception {
        RemoteServiceLookupBeanFactory factory = new RemoteServiceLookupBeanFactory();
        factory.setBeansProvider(new DefaultServiceBeansProvider(null, Collections.singletonList("rmi://a")));
        assertTrue(factory.getObject().isEmpty());
    }
}
