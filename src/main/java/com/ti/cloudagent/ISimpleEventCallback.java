package com.ti.cloudagent;

/**
 * Callback interface for a class that will handle a simple event
 * without arguments.
 * 
 */
public interface ISimpleEventCallback {

    /**
     * Method to handle the event when fired
     * 
     */
    void handleEvent();
}
