/*
 * Callbacks for the proximity sensor reporting an object near or far.
 */
package com.tornetor.device;

public interface ProximityListener {
    void proximityNear();
    void proximityFar();
}
