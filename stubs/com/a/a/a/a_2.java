// Stand-in: the Market's in-app billing binder interface under its shrunk name; no registry serves it.
package com.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

public interface a_2 {
	// Sends a billing request and returns the Market's answer.
	Bundle a(Bundle request) throws RemoteException;
}
