package com.obrovio.data.services.token;

/**
 * What a user signs in with: login, password and client (customer) name.
 */
public class Credentials {

    String mLogin;
    String mPassword;
    String mClient;

    /**
     * Holds the values as given; nothing is checked, so any of them may be null or empty.
     */
    public Credentials(String login, String password, String client) {
        this.mLogin = login;
        this.mPassword = password;
        this.mClient = client;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getClient() {
        return mClient;
    }
}
