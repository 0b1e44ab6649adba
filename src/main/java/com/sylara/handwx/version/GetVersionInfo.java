package com.sylara.handwx.version;

import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.WDTContent;

/**
 * Thin WDTContent subclass. All fetching and parsing behaviour comes from WDTContent and the
 * content handler passed in.
 */
public class GetVersionInfo extends WDTContent {

	@SuppressWarnings("unused")
	private static final String TAG = "HandWxGetVersionInfo";

	/**
	 * All it does is call the constructor up in WDTContent.
	 * 
	 * @param inContent
	 * @param inContentHandler
	 */
	public GetVersionInfo(String inContent, HandWxContentHandler inContentHandler) {
		super(inContent, inContentHandler);
	}

}
