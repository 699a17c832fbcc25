/*
 * Outbound handshake request that Jackson serializes from its public fields; type is always
 * written as "handshake", and clientData goes out under client_data.
 */
package com.pelsaza.lib.messagetypes;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Handshake {

    public final String type = "handshake";

    public String channel;

    public Integer callback;

    @JsonProperty("client_data")
    public Object clientData;

    public Handshake(String channel, Object clientData, Integer callback) {
        this.channel = channel;
        this.clientData = clientData;
        this.callback = callback;
    }
}
