// Stand-in for the phone's weather constants: only the content provider's Uri that the agent reads.
package com.htc.consts;

import android.net.Uri;

public class WeatherConsts {
	public final static Uri CONTENT_URI = Uri.parse("content://com.htc.weather.provider");
}
