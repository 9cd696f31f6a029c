package com.daltavex.sns;

/**
 * The build constants that the Android Gradle build generates (aapt does not): the product
 * flavour of this build.
 */
public final class BuildConfig {

	public static final String FLAVOR = QyesApp.FLAVOR;
}
