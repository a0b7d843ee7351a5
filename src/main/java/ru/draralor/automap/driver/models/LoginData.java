/*
 * Login and password sent to sign in, both fixed when the object is built.
 */
package ru.draralor.automap.driver.models;

/**
 * Body of the login request.
 */
public class LoginData {

    private String login;
    private String password;

    public LoginData(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
