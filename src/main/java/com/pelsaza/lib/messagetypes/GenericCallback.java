/*
 * Holds one inbound message that Jackson decodes from JSON. Unknown keys are skipped, and the
 * message body stays as raw JsonNode trees for the caller to read. Jackson creates the object
 * through the no-argument constructor and fills the fields by their property names; after that the
 * fields are only read through getters, and toString prints every one of them.
 */
package com.pelsaza.lib.messagetypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericCallback {

    private String type;

    /**
     * Boxed so that a message without a callback key reads as null rather than 0.
     */
    private Integer callback;

    private String error;

    @JsonProperty("id")
    private String ID;

    /**
     * The primitive fields timestamp and index stay 0 when their key is absent.
     */
    private long timestamp;

    @JsonProperty("client_id")
    private String clientID;

    private String room;

    /**
     * message and data keep arbitrary JSON unparsed; their shape depends on the message type.
     */
    private JsonNode message;

    private JsonNode data;

    private int index;



    public GenericCallback() { }

    public Integer getCallback() {
        return callback;
    }

    public String getClientID() {
        return clientID;
    }

    public JsonNode getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public String getID() {
        return ID;
    }

    public int getIndex() {
        return index;
    }

    public JsonNode getMessage() {
        return message;
    }

    public String getRoom() {
        return room;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }


    @Override
    public String toString() {
        return "GenericCallback{" +
                "type='" + type + '\'' +
                ", callback=" + callback +
                ", error='" + error + '\'' +
                ", ID='" + ID + '\'' +
                ", timestamp=" + timestamp +
                ", clientID='" + clientID + '\'' +
                ", room='" + room + '\'' +
                ", message=" + message +
                ", data=" + data +
                ", index=" + index +
                '}';
    }
}
