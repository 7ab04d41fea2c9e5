// Stand-in for the Autobahn|Android library (de.tavendo.autobahn), written for this project.
package de.tavendo.autobahn;

/** Connection events, delivered on the main thread. Override the ones of interest. */
public class WebSocketHandler {
	public void onOpen() {
	}

	/** Called once per connect() when the connection fails, is lost or is closed by either side. */
	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}
}
