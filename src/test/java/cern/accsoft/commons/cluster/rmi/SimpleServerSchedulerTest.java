/*
 * Walks SimpleServerScheduler through picking, marking, exhausting and releasing servers. The
 * helper servers echo their url, so each assertion shows which server was picked.
 */
package cern.accsoft.commons.cluster.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import cern.accsoft.commons.cluster.rmi.stubs.EchoService;

public class SimpleServerSchedulerTest {

    @Test
    public void skipsServersMarkedAsUsedUntilReleased() {
        RemoteServer a = RemoteServerTest.server("rmi://a");
        RemoteServer b = RemoteServerTest.server("rmi://b");
        // A HashSet keeps no insertion order, so a being picked first depends on the scheduler.
        Set<RemoteServer> servers = new HashSet<RemoteServer>(Arrays.asList(b, a));
        SimpleServerScheduler scheduler = new SimpleServerScheduler();
        assertEquals("rmi://a", scheduler.getServiceFrom(servers, EchoService.class).echo(""));
        scheduler.markServerAsUsed(b);
        // a is picked again, so picking a server does not by itself mark it as used.
        assertEquals("rmi://a", scheduler.getServiceFrom(servers, EchoService.class).echo(""));
        scheduler.markServerAsUsed(a);
        // With both marked, no server is left to pick.
        assertThrows(SimpleServerScheduler.NoServersFoundException.class,
                () -> scheduler.getServiceFrom(servers, EchoService.class));
        scheduler.releaseCurrentlyUsedServers();
        // After the release both servers are free again, and b, the one after the last pick a, is
        // expected.
        assertEquals("rmi://b", scheduler.getServiceFrom(servers, EchoService.class).echo(""));
        // the server last used is not in this set, as with another interface's servers
        Set<RemoteServer> others = new HashSet<RemoteServer>(Arrays.asList(RemoteServerTest.server("rmi://c")));
        assertEquals("rmi://c", scheduler.getServiceFrom(others, EchoService.class).echo(""));
    }
}
