/*
 * Passes a base URL and a content handler straight to WDTContent, adding no behaviour of its own.
 */
package com.sylara.handwx.dailyforecast;

import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.WDTContent;

public class GetDailyForecasts extends WDTContent {

	@SuppressWarnings("unused")
	private static final String TAG = "HandWxGetDailyForecasts";

	public GetDailyForecasts(String baseURL, HandWxContentHandler contentHandler) {
		super(baseURL, contentHandler);
	}

}
