// Stand-in for the Umeng update SDK (UmengUpdateAgent): the remote update service is not
// reachable, so no update check is made.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
