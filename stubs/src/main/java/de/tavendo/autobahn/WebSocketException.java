// Stand-in for the Autobahn|Android library (de.tavendo.autobahn), written for this project.
package de.tavendo.autobahn;

/** Thrown by WebSocketConnection.connect for a bad URI or when already connected. */
public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
