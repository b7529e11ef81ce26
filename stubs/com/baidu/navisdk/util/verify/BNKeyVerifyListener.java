// Stand-in for the Baidu navigation SDK's key verification listener (not served by any registry here).
package com.baidu.navisdk.util.verify;

public interface BNKeyVerifyListener {
	void onVerifySucc();

	void onVerifyFailed(int code, String reason);
}
