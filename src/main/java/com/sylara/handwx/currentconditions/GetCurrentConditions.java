/*
 * Passes its base URL and content handler unchanged to WDTContent and adds no fetching or parsing
 * of its own.
 */
package com.sylara.handwx.currentconditions;

import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.WDTContent;

public class GetCurrentConditions extends WDTContent {
	private static final String TAG = "GetCurrentConditions";

	public GetCurrentConditions(String baseURL, HandWxContentHandler contentHandler) {
		super(baseURL, contentHandler);
			
	}



}
