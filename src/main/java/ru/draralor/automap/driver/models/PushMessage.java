/*
 * Carries a message type and a message class as strings with a Gson JsonArray payload; it has only
 * the default constructor, so every field stays null until its setter is called.
 */
package ru.draralor.automap.driver.models;

import com.google.gson.JsonArray;

public class PushMessage {

    private String messageType;
    private String messageClass;
    private JsonArray data;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public JsonArray getData() {
        return data;
    }

    public void setData(JsonArray data) {
        this.data = data;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }
}
