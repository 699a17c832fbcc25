/*
 * Outbound subscribe request that Jackson serializes from its public fields.
 */
package com.pelsaza.lib.messagetypes;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Subscribe {

    public final String type = "subscribe";

    public String room;

    public Integer callback;

    @JsonProperty("history")
    public Integer history;

    @JsonProperty("history_count")
    public Integer historyCount;


    /**
     * The single history argument fills both history and history_count, so the two keys always
     * carry the same value, null included.
     */
    public Subscribe(String room, Integer history, Integer callback) {
        this.room = room;
        this.history = history;
        this.historyCount = history;
        this.callback = callback;
    }
}
