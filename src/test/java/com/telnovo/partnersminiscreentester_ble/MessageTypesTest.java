/*
 * Checks the Jackson mapping of the pelsaza message types. Handshake and Subscribe must serialize
 * to exact JSON trees, and GenericCallback must read every field of a reply while ignoring ones it
 * does not know. Comparing parsed trees rather than strings keeps the check independent of field
 * order.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsaza.lib.messagetypes.GenericCallback;
import com.pelsaza.lib.messagetypes.Handshake;
import com.pelsaza.lib.messagetypes.Subscribe;

import java.util.Map;

import org.junit.Test;

public class MessageTypesTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void writesHandshakeAndSubscribeAndReadsCallbackSkippingUnknownFields() throws Exception {
        assertEquals(mapper.readTree("{\"type\":\"handshake\",\"channel\":\"screen\",\"callback\":1,\"client_data\":{\"phone\":\"A\"}}"),
                mapper.valueToTree(new Handshake("screen", Map.of("phone", "A"), 1)));
        // The constructor takes room, count and callback. A count of 5 must come out as both
        // history and history_count.
        assertEquals(mapper.readTree("{\"type\":\"subscribe\",\"room\":\"r1\",\"callback\":2,\"history\":5,\"history_count\":5}"),
                mapper.valueToTree(new Subscribe("r1", 5, 2)));

        // The trailing unknown object must not make deserialization fail.
        GenericCallback c = mapper.readValue("{\"type\":\"message\",\"callback\":2,\"error\":\"none\",\"id\":\"m7\","
                + "\"timestamp\":1700000000123,\"client_id\":\"c9\",\"room\":\"r1\",\"message\":{\"text\":\"hi\"},"
                + "\"data\":[1,2],\"index\":3,\"unknown\":{\"x\":1}}", GenericCallback.class);
        assertEquals("message", c.getType());
        assertEquals(Integer.valueOf(2), c.getCallback());
        assertEquals("none", c.getError());
        assertEquals("m7", c.getID());
        // The timestamp has more than 32 bits, so it must be read as a long without truncation.
        assertEquals(1700000000123L, c.getTimestamp());
        assertEquals("c9", c.getClientID());
        assertEquals("r1", c.getRoom());
        assertEquals("hi", c.getMessage().get("text").asText());
        assertEquals(2, c.getData().get(1).asInt());
        assertEquals(3, c.getIndex());
        // A reply with no callback leaves getCallback null, which is why it is compared as an
        // Integer above. The extra field is skipped here too.
        assertNull(mapper.readValue("{\"type\":\"ack\",\"extra\":true}", GenericCallback.class).getCallback());
    }
}
