package ru.draralor.automap.driver.enums;

/**
 * Push message types, as the server names them in the message's messageType.
 */
public enum PushTypes {
    ENTITY_CHANGE("ENTITY_CHANGE"),
    DROP_PUSH_CONNECTION("DROP_PUSH_CONNECTION");

    private final String type;

    PushTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
