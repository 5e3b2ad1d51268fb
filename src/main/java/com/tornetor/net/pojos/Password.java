package com.tornetor.net.pojos;

/**
 * Request object for the password reset: the username alone asks for a verification code, and
 * the username with the code and a new password sets the password.
 *
 */
public class Password {
	private String username;
	private String newPassword;
	private String verificationCode;

	public Password(String username) {
		this.username = username;
	}

	public Password(String username, String newPassword, String verificationCode) {
		this.username = username;
		this.newPassword = newPassword;
		this.verificationCode = verificationCode;
	}
}
