package com.tornetor.net.pojos;

/**
 * Request object for creating a sip device
 *
 */
public class SipDevice {
    /**
     * Sent as the body of both createSipDevice calls, blocking and callback.
     */
    private String sipDeviceId;

    /**
     * Method: 
     * @param sipDeviceId   
     */
    public SipDevice(final String sipDeviceId) {
        this.sipDeviceId = sipDeviceId;
    }

}
