package com.tornetor.net.pojos;

/**
 * Request object for recovering a username by cell number.
 *
 */
public class ForgotUsernameCell {

	/**
	 * Posted to the same endpoint as ForgotUsernameEmail, carrying a cell instead.
	 */
	private String cell;

	public ForgotUsernameCell(String cell) {
		this.cell = cell;
	}
	
	/**
	 * Method: <code>getCell</code>
	 *	@return cell
	 */
	public String getCell() {
		return cell;
	}	
}
