/*
 * Serializes two outgoing messages with one default ObjectMapper and prints their JSON, then
 * parses a sample callback string into a GenericCallback and prints its toString.
 */
package com.pelsaza.lib.messagetypes.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsaza.lib.messagetypes.GenericCallback;
import com.pelsaza.lib.messagetypes.Handshake;
import com.pelsaza.lib.messagetypes.Subscribe;

import java.util.Map;

/**
 * Writes a Handshake and a Subscribe as JSON and reads a server callback message into a
 * GenericCallback, printing both.
 */
public class MessageTypesExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        System.out.println("Handshake: " + mapper.writeValueAsString(new Handshake("screen", Map.of("phone", "A"), 1)));
        System.out.println("Subscribe: " + mapper.writeValueAsString(new Subscribe("room-1", 10, 2)));
        // Besides the mapped fields, the sample has a server field. A default ObjectMapper fails
        // on unknown properties, so this read works only while GenericCallback maps or ignores
        // that field.
        String json = "{\"type\":\"message\",\"callback\":2,\"id\":\"m7\",\"timestamp\":1700000000,\"client_id\":\"c9\","
                + "\"room\":\"room-1\",\"message\":{\"text\":\"hi\"},\"index\":3,\"server\":\"extra field, skipped\"}";
        System.out.println("Callback JSON: " + json);
        GenericCallback callback = mapper.readValue(json, GenericCallback.class);
        System.out.println("Read: " + callback);
    }
}
