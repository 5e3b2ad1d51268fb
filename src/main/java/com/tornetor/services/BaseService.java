package com.tornetor.services;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Base class for other services
 */
public class BaseService {

    @Inject Application application;
    @Inject TorneTorApiService torneTorApiService;
    @Inject UserSession userSession;
    @Inject Logger logger;
    @Inject AppInfo appInfo;

    public BaseService(Application application) {
        // Fills every @Inject field above. They are null until this returns, so a subclass must
        // not use them before its super(application) call completes.
        application.getComponent().inject(this);
    }

    /**
     * Register a receiver for a given event name.
     * @param eventName the event name
     * @param receiver the receiver
     */
    public void on(String eventName, Events.Receiver receiver) {
        // Registers with this service as the owner, which is the same owner off passes.
        Events.on(this, eventName, receiver);
    }

    /**
     * Unregisters a receiver for a given event name.
     * @param eventName the event name
     */
    public void off(String eventName) {
        Events.off(this, eventName);
    }

    /**
     * Triggers an event with given event name.
     * @param eventName the event name
     */
    public void trigger(String eventName) {
        // Sends null as data, so receivers of an event fired this way must accept null.
        trigger(eventName, null);
    }

    /**
     * Triggers an event with given event name and event data.
     * @param eventName the event name
     * @param data the event data
     */
    public void trigger(String eventName, JSONObject data) {
        Events.trigger(eventName, data);
    }
}
