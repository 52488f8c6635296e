package cern.accsoft.commons.cluster.rmi;

/**
 * Marker interface for every service provided by a Business Server. Each service
 * coded in a Business Server should implement this interface
 */
public interface BusinessService {

}
