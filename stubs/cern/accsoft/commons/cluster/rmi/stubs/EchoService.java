// Stand-in for an outside business server, used by the README's example and the tests; not part of the library.
package cern.accsoft.commons.cluster.rmi.stubs;

import cern.accsoft.commons.cluster.rmi.BusinessService;

/**
 * The API of the stand-in business server, as a client of a real business server would have it.
 */
public interface EchoService extends BusinessService {

    /**
     * @return the server's name with the text
     * @throws IllegalArgumentException for an empty text
     */
    String echo(String text);
}
