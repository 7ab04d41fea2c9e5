/*
 * Answers each bind request with the binder of a newly created DidrovRuAuthenticator.
 */
package ru.pelberia.didrov.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DidrovRuAuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		DidrovRuAuthenticator authenticator = new DidrovRuAuthenticator(this);
		return authenticator.getIBinder();
	}
}
