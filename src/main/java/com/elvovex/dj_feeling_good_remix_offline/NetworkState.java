package com.elvovex.dj_feeling_good_remix_offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkState {
	private NetworkState() {
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback())
					return true;
		} catch (SocketException e) {
			// No interfaces could be listed
		}
		return false;
	}
}
