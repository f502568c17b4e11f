// Stand-in for an obfuscated third-party class that MainActivity.onCreate calls; its work is not
// shown by the app, so this does nothing.
package com.a.a;

import android.app.Activity;

public class d {

	public static void a(Activity activity) {
	}
}
