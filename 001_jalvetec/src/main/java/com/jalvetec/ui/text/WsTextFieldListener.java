package com.jalvetec.ui.text;

/**
 * Told when a wsTextField rejects an input.
 */
public interface WsTextFieldListener {

	void onError();
}
