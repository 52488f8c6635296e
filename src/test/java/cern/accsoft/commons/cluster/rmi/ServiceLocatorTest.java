package cern.accsoft.commons.cluster.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.rmi.RmiServiceExporter;

import cern.accsoft.commons.cluster.rmi.stubs.EchoService;
import cern.accsoft.commons.cluster.rmi.stubs.StandInServer;

public class ServiceLocatorTest {

    private static RmiServiceExporter alpha;
    private static RmiServiceExporter beta;

    @BeforeClass
    public static void startServers() throws Exception {
        alpha = StandInServer.export(18101, "alpha");
        beta = StandInServer.export(18102, "beta");
        // not in url order, so that the order of the calls comes from the scheduler
        System.setProperty("cluster.servers", "rmi://localhost:18102,rmi://localhost:18101");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Stopping both exporters also unexports their registries, which frees the ports after the
        // class.
        alpha.destroy();
        beta.destroy();
    }

    @Test
    public void getServiceTakesTheServersInTurnInUrlOrder() {
        List<String> answers = new ArrayList<String>();
        for (String text : Arrays.asList("a", "b", "c")) {
            answers.add(ServiceLocator.getService(EchoService.class).echo(text));
        }
        assertEquals(Arrays.asList("alpha: a", "beta: b", "alpha: c"), answers);
    }

    @Test
    public void getAllServicesAnswersFromEachServer() {
        List<String> answers = new ArrayList<String>();
        for (EchoService service : ServiceLocator.getAllServices(EchoService.class)) {
            answers.add(service.echo("a"));
        }
        assertEquals(Arrays.asList("beta: a", "alpha: a"), answers);
        // Here the rejection is IllegalArgumentException, whereas RemoteServer.getServiceFor gives
        // IllegalStateException for the same interface.
        assertThrows(IllegalArgumentException.class, () -> ServiceLocator.getAllServices(RemoteServerTest.OtherService.class));
    }
}
