package com.zalrenor.message;

/**
 * Reads the fields of the gateway's XML-like messages.
 */
public class MessageUtils {

	private static MessageUtils instance = null;

	private MessageUtils() {
	}

	public static synchronized MessageUtils getInstance() {
		if (instance == null) {
			instance = new MessageUtils();
		}
		return instance;
	}

	/**
	 * Gets the text between the first openTag and the closeTag that follows it.
	 * @param text The message text.
	 * @param openTag The opening tag, e.g. "&lt;IP&gt;".
	 * @param closeTag The closing tag, e.g. "&lt;/IP&gt;".
	 * @return The content, or <code>null</code> if either tag is missing.
	 */
	public String getTabContent(String text, String openTag, String closeTag) {
		int beginIndex = text.indexOf(openTag);
		if (beginIndex < 0) {
			return null;
		}
		beginIndex += openTag.length();
		int endIndex = text.indexOf(closeTag, beginIndex);
		if (endIndex < 0) {
			return null;
		}
		return text.substring(beginIndex, endIndex);
	}
}
