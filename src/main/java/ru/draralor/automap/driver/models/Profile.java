package ru.draralor.automap.driver.models;

/**
 * The signed-in user as the server describes them.
 */
public class Profile {

    private String fio;

    public String getFio() {
        return fio;
    }
}
