/*
 * Declares a checked Android RemoteException subclass that adds nothing but a serialization id.
 */
package app.fenvitor.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException {
	
	private static final long serialVersionUID = 1L;
}
