package cern.accsoft.commons.cluster.rmi.stubs;

import cern.accsoft.commons.cluster.rmi.BusinessService;

/**
 * Stand-in: the API of the stand-in business server, as a client of a real business server would
 * have it. Not part of the library.
 */
public interface EchoService extends BusinessService {

    /**
     * @return the server's name with the text
     * @throws IllegalArgumentException for an empty text
     */
    String echo(String text);
}
