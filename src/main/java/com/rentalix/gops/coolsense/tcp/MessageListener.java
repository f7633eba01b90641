package com.rentalix.gops.coolsense.tcp;

import java.io.Serializable;

/**
 * Listener for TCP connection
 */
public interface MessageListener extends Serializable {

    /**
     * Called when the TCP connection receives a message or a connection event
     *
     * @param params address, message
     */
    public void onMessage(String... params);
}
