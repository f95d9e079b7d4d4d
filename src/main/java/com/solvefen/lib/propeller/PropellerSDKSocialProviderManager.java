package com.solvefen.lib.propeller;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The social providers the host supports, each with its capabilities (PropellerSDKSocialAction values).
 */
class PropellerSDKSocialProviderManager {

	private Map<String, Set<String>> mProviders = new LinkedHashMap<String, Set<String>>();

	PropellerSDKSocialProviderManager() {
	}

	void add(String provider, Set<String> capabilities) {
		if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(provider.trim())) return;
		Set<String> current = mProviders.get(provider);
		if (current == null) mProviders.put(provider, current = new HashSet<String>());
		if (capabilities != null) current.addAll(capabilities);
	}

	/**
	 * The providers that have all of the given capabilities.
	 */
	Set<String> getProviders(String[] capabilities) {
		Set<String> providers = new HashSet<String>();
		for (Map.Entry<String, Set<String>> entry : mProviders.entrySet()) {
			boolean capable = true;
			if (capabilities != null) for (String capability : capabilities) capable &= entry.getValue().contains(capability);
			if (capable) providers.add(entry.getKey());
		}
		return providers;
	}

	/**
	 * True if any provider has the capability.
	 */
	boolean hasCapabilities(String capability) {
		return !getProviders(new String[] { capability }).isEmpty();
	}
}
