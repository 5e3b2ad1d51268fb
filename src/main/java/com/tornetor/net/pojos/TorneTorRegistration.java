package com.tornetor.net.pojos;

/**
 * Request object for posting registration information to the TorneTor API.
 *
 */
public class TorneTorRegistration {
    private String email;
    private String password;
    private String name;
    private String oauthToken;
    private String registrationType;
    
    private static final String REG_TYPE_GOOGLE = "google";
    private static final String REG_TYPE_EMAIL = "email";
    
    /**
     * Method: 
     * @param name
     * @param email
     * @param password
     * @param oauthToken
     */
    public TorneTorRegistration(final String name, final String email,
    		final String password, final String oauthToken) {
        this.email = email;
        this.name = name;
        this.password = password;
        this.oauthToken = oauthToken;
        // Only a null token gives email registration; any non-null token marks it as google,
        // whether or not a password was given.
        registrationType = oauthToken == null ? REG_TYPE_EMAIL : REG_TYPE_GOOGLE;
    }

    /**
	 * Method: <code>getEmail</code>
	 *	@return the email
	 */
	public String getEmail() {
		return email;
	}
}
