package cern.accsoft.commons.cluster.rmi.example;

import cern.accsoft.commons.cluster.rmi.ServiceLocator;
import cern.accsoft.commons.cluster.rmi.stubs.EchoService;

/**
 * The README's example: echoes each word through the cluster, then asks every server once.
 */
public class EchoClient {

    public static void main(String[] args) {
        for (String word : args) {
            System.out.println(ServiceLocator.getService(EchoService.class).echo(word));
        }
        for (EchoService service : ServiceLocator.getAllServices(EchoService.class)) {
            System.out.println(service.echo("all"));
        }
    }
}
