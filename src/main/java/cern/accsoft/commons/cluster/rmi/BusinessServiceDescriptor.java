/*
 * Pairs a BusinessService instance with its interface class through the generic ServiceDescriptor
 * base.
 */
package cern.accsoft.commons.cluster.rmi;

class BusinessServiceDescriptor extends ServiceDescriptor<BusinessService> {

    BusinessServiceDescriptor(BusinessService rawService, Class<BusinessService> serviceClass) {
        super(rawService, serviceClass);
    }

}
