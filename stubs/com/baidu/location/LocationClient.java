// Stand-in for the Baidu location SDK's client (not served by any registry here; a device service that is
// not rebuilt). It hands on to Android: requestLocation answers the registered listeners, on the main
// thread, with the newest last known fix of LocationManager and, through android.location.Geocoder, its
// city and address; with no fix it answers null.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Geocoder geocoder;
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
		this.geocoder = new Geocoder(context, Locale.CHINA);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		final BDLocation location = locate();
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location fix = lm.getLastKnownLocation(provider);
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		if (best == null) {
			return null;
		}
		String city = null;
		String addr = null;
		try {
			List<Address> found = geocoder.getFromLocation(best.getLatitude(),
					best.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address address = found.get(0);
				city = address.getLocality();
				addr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
			}
		} catch (IOException e) {
			// no address for this fix: the coordinates still answer
		}
		return new BDLocation(best.getLatitude(), best.getLongitude(), city, addr);
	}
}
