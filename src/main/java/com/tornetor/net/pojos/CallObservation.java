package com.tornetor.net.pojos;

/**
 * Request object for posting call observation details to the TorneTor API.
 *
 */
public class CallObservation {
    /**
     * No getters exist, so these values are read only when the object is turned into the request
     * body; platform always goes out as "android".
     */
    private String toNumber;
    private String fromNumber;
    private String deviceId;
    // Signals to back end that this request is coming 
    // from an android device
    private String platform = "android";

    /**
     * Method: <code>CallObservation</code>
     * @param toNumber the called number
     * @param fromNumber the calling number
     * @param deviceId the device id
     */
    public CallObservation(final String toNumber, final String fromNumber, 
    		final String deviceId) {
        this.toNumber = toNumber;
        this.fromNumber = fromNumber;
        this.deviceId = deviceId;
    }
}
