package com.daltavex.sns.service.environment;

import com.daltavex.sns.QyesApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 环境管理：the server environments by key, and the current one.
 * <p>
 * Keys: "dev" (DevelopmentEnvironment), "test" (StableTestEnvironment), "simulate"
 * (SimulateEnvirment) and, when the system property sns.server gives a base URL, "local"
 * (LocalEnvironment, every server on this machine). The manager starts in "local" when that
 * property is set, otherwise in QyesApp.defaultEnvironment.
 */
public class EnvironmentManager {

	public static final String DEVELOPMENT = "dev";
	public static final String STABLE_TEST = "test";
	public static final String SIMULATE = "simulate";
	public static final String LOCAL = "local";

	/** The system property holding the base URL of the local server, e.g. http://127.0.0.1:8080. */
	public static final String SERVER_PROPERTY = "sns.server";

	private static EnvironmentManager instance;

	private final Map<String, Environment> environments = new LinkedHashMap<String, Environment>();
	private String currentEnvironmentKey;

	private EnvironmentManager() {
		environments.put(DEVELOPMENT, new DevelopmentEnvironment());
		environments.put(STABLE_TEST, new StableTestEnvironment());
		environments.put(SIMULATE, new SimulateEnvirment());
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && server.length() > 0) {
			environments.put(LOCAL, new LocalEnvironment(server));
			currentEnvironmentKey = LOCAL;
		} else {
			currentEnvironmentKey = QyesApp.defaultEnvironment;
		}
	}

	public static synchronized EnvironmentManager getInstance() {
		if (instance == null) {
			instance = new EnvironmentManager();
		}
		return instance;
	}

	public Environment getCurrentEnvironment() {
		return environments.get(currentEnvironmentKey);
	}

	public String getCurrentEnvironmentKey() {
		return currentEnvironmentKey;
	}

	/** Makes the environment of key the current one; an unknown key changes nothing. */
	public void switchEnvironment(String key) {
		if (environments.containsKey(key)) {
			currentEnvironmentKey = key;
		}
	}

	/** The keys of all environments, in the order above. */
	public List<String> getEnvironmentKeys() {
		return new ArrayList<String>(environments.keySet());
	}
}
