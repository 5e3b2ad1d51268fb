package com.tornetor.net.pojos;

/**
 * Request object for posting login credentials to the TorneTor API.
 *
 */
public class Credentials {
    private String authToken;
    private String username;
    private String password;
    private String authenticationType;
    private String sipDeviceId;

    private static final String AUTH_TYPE_TORNETOR = "tornetor";

    private static final String AUTH_TYPE_GOOGLE = "google";

    /**
     * Method: <code>Credentials</code>
     * @param username
     * @param password
     */
    public Credentials(final String username, final String password) {
        this.username = username;
        this.password = password;
        // Username and password logins are tagged with the tornetor type, and authToken stays null.
        this.authenticationType = AUTH_TYPE_TORNETOR;
    }

    /**
     * Method: <code>Credentials</code>
     * @param authToken google auth token
     */
    public Credentials(final String authToken) {
        this.authToken = authToken;
        // Token logins are tagged as google; username and password stay null, so both getters
        // return null for this form.
        this.authenticationType = AUTH_TYPE_GOOGLE;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Method: <code>getAuthenticationType</code>
     * @return the authentication type
     */
    public String getAuthenticationType() {
        return authenticationType;
    }

    /**
     * Method: <code>getUsername</code>
     * @return the username
     */
    public String getUsername() {
        return username;
    }

}
