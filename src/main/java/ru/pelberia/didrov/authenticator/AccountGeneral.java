package ru.pelberia.didrov.authenticator;

/**
 * Holds the account constants and the server access instance.
 */
public class AccountGeneral {

	/**
	 * Account type string.
	 */
	public static final String ACCOUNT_TYPE = "ru.didrov";

	/**
	 * Authtoken type string.
	 */
	public static final String AUTHTOKEN_TYPE = "full access to sample-site.example";

	/**
	 * Name of the account.
	 */
	public static final String ACCOUNT_NAME = "Sample-Site.Example";

	/**
	 * Instance for accessing the server.
	 */
	public static final ServerAuthenticate sServerAuthenticate = new ParseComServerAuthenticate();
}
