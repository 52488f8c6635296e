package cern.accsoft.commons.cluster.rmi;

/**
 * A {@link BusinessService} that implements this interface will be able to tell which server it is talking to.
 */
interface BusinessServiceProxy {

    /**
     * @return the descriptor of the current service.
     */
    BusinessServiceDescriptor getServiceDescriptor();
}
