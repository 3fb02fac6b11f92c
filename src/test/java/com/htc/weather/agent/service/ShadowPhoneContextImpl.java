/*
 * A Robolectric shadow of android.app.ContextImpl whose validateServiceIntent does nothing, so no
 * service intent, implicit ones included, is refused before binding.
 */
package com.htc.weather.agent.service;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The phone's part: it lets this app's implicit DCS bind through, as it does for an app with no target SDK. */
@Implements(className = "android.app.ContextImpl")
public class ShadowPhoneContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
