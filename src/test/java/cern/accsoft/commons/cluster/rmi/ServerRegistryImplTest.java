package cern.accsoft.commons.cluster.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationFactory;

import cern.accsoft.commons.cluster.rmi.stubs.EchoService;
import cern.accsoft.commons.cluster.rmi.stubs.StandInServer;

/**
 * Each test loads the shipped context with servers of its own.
 */
public class ServerRegistryImplTest {

    private static ServerRegistry registryFor(String servers, ApplicationContext parent) {
        // Comma-separated server urls for the context, set only while it loads.
        System.setProperty("cluster.servers", servers);
        try {
            // With a null parent the context stands alone. Beans of a given parent, such as the
            // invocationFactory below, are visible to it.
            return new ClassPathXmlApplicationContext(
                    new String[] {"cern/accdm/timeseries/access/client/service/remoteApplicationContext.xml"}, parent)
                    .getBean("serverRegistry", ServerRegistry.class);
        } finally {
            // Cleared in finally so the urls do not reach later tests, even when loading fails.
            System.clearProperty("cluster.servers");
        }
    }

    private static String echo(ServerRegistry registry, String text) {
        return registry.getServiceFor(EchoService.class).echo(text);
    }

    @Test
    public void callsMoveOnFromStoppedServersOnly() throws Exception {
        RmiServiceExporter alpha = StandInServer.export(18111, "alpha");
        RmiServiceExporter beta = StandInServer.export(18112, "beta");
        ServerRegistry registry = registryFor("rmi://localhost:18111,rmi://localhost:18112", null);
        assertThrows(IllegalArgumentException.class, () -> echo(registry, ""));
        // alpha threw it, and no retry went on to beta: beta comes next
        assertEquals("beta: a", echo(registry, "a"));
        // Stopping beta leaves alpha as the only live server, so the next two calls are expected
        // to land there.
        beta.destroy();
        assertEquals("alpha: b", echo(registry, "b"));
        assertEquals("alpha: c", echo(registry, "c"));
        alpha.destroy();
        // With both servers stopped, the caller gets a RuntimeException with this fixed message
        // and not the RMI failure.
        RuntimeException e = assertThrows(RuntimeException.class, () -> echo(registry, "d"));
        assertEquals("Service not available at this time. Please contact support or try again later.", e.getMessage());
    }

    @Test
    public void aServerRegisteredAtRunTimeIsReached() throws Exception {
        RmiServiceExporter alpha = StandInServer.export(18121, "alpha");
        RmiServiceExporter beta = StandInServer.export(18122, "beta");
        ServerRegistry registry = registryFor("rmi://localhost:18121", null);
        assertEquals("alpha: a", echo(registry, "a"));
        // Adds beta by url after the context is built, and the very next call is expected to go to
        // it.
        registry.registerServicesFor("rmi://localhost:18122");
        assertEquals("beta: b", echo(registry, "b"));
        alpha.destroy();
        beta.destroy();
    }

    @Test
    public void callsGoThroughTheContextsInvocationFactory() throws Exception {
        RmiServiceExporter alpha = StandInServer.export(18131, "alpha");
        final AtomicInteger invocations = new AtomicInteger();
        GenericApplicationContext parent = new GenericApplicationContext();
        // A singleton in the parent that counts each invocation it builds and then wraps the
        // method invocation unchanged.
        parent.getBeanFactory().registerSingleton("invocationFactory", (RemoteInvocationFactory) invocation -> {
            invocations.incrementAndGet();
            return new RemoteInvocation(invocation);
        });
        // The parent is refreshed before the child context is built on it.
        parent.refresh();
        assertEquals("alpha: a", echo(registryFor("rmi://localhost:18131", parent), "a"));
        // One echo call should pass through the factory exactly once.
        assertEquals(1, invocations.get());
        alpha.destroy();
    }
}
