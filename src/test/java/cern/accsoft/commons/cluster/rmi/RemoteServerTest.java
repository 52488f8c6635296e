/*
 * Checks how RemoteServer rejects bad input when it is built and when a service is looked up.
 * Servers come from a helper that SimpleServerSchedulerTest also uses; each helper server offers
 * one EchoService whose answer is its own url, which shows who answered.
 */
package cern.accsoft.commons.cluster.rmi;

import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import cern.accsoft.commons.cluster.rmi.stubs.EchoService;

public class RemoteServerTest {

    /**
     * No helper server offers this interface, so asking for it reaches the lookup failure;
     * ServiceLocatorTest uses it too.
     */
    interface OtherService extends BusinessService {
    }

    /**
     * A server whose one EchoService answers its url.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RemoteServer server(final String url) {
        EchoService service = text -> url;
        return RemoteServer.createServerFrom(url,
                Collections.singletonList(new BusinessServiceDescriptor(service, (Class) EchoService.class)));
    }

    @Test
    public void rejectsAnEmptyUrlOrDescriptorListAndAnInterfaceItDoesNotOffer() {
        assertThrows(IllegalArgumentException.class, () -> server(""));
        assertThrows(IllegalArgumentException.class,
                () -> RemoteServer.createServerFrom("rmi://a", new ArrayList<BusinessServiceDescriptor>()));
        assertThrows(IllegalStateException.class, () -> server("rmi://a").getServiceFor(OtherService.class));
    }
}
