// Stand-in for the Baidu navigation SDK's route planner (not served by any registry here): plain.
package com.baidu.navisdk.comapi.routeplan;

public class BNRoutePlaner {
	private static final BNRoutePlaner INSTANCE = new BNRoutePlaner();

	public static BNRoutePlaner getInstance() {
		return INSTANCE;
	}

	public void setObserver(Object observer) {
	}
}
