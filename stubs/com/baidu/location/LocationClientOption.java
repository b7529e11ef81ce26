// Stand-in for the Baidu location SDK's options (not served by any registry here): the device stand-in
// answers with Android's last known fix, so none of these options changes its answer.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setAddrType(String addrType) {
	}

	public void disableCache(boolean cacheDisabled) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setPriority(int priority) {
	}
}
