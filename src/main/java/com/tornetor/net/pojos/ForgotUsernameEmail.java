package com.tornetor.net.pojos;

/**
 * Request object for recovering a username by email.
 *
 */
public class ForgotUsernameEmail {

	/**
	 * Posted to the same endpoint as ForgotUsernameCell, carrying an email instead.
	 */
	private String email;

	public ForgotUsernameEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Method: <code>getEmail</code>
	 *	@return email
	 */
	public String getEmail() {
		return email;
	}	
}
