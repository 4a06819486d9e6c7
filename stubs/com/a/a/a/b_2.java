// Stand-in: the Binder side of the Market's billing interface a_2 under its shrunk name.
package com.a.a.a;

import android.os.Binder;
import android.os.IBinder;

public abstract class b_2 extends Binder implements a_2 {
	// The Market service runs in this process here, so its binder is the interface itself.
	public static a_2 a(IBinder binder) {
		// A binder that does not implement a_2 throws ClassCastException here, where an AIDL
		// asInterface would wrap it in a proxy.
		return (a_2) binder;
	}
}
