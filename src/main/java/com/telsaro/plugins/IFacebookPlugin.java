/*
 * Declares two hooks, for activity results and destruction, for a Facebook plugin to implement.
 */
package com.telsaro.plugins;

import android.content.Intent;

public interface IFacebookPlugin {
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onDestroy();
}
