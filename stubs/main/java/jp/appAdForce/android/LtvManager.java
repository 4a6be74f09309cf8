// Stand-in for the F.O.X ad-tracking SDK's LtvManager (the SDK is not served anywhere): logs each call, sends nothing.
package jp.appAdForce.android;

public class LtvManager {

	public LtvManager(AdManager adManager) {
	}

	public void setLtvCookie() {
		AdManager.record("setLtvCookie");
	}
}
