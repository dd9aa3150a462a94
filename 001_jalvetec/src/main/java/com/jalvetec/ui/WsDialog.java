package com.jalvetec.ui;

import java.awt.Component;
import java.awt.Window;

/**
 * Dialog helpers.
 */
public class WsDialog {

	/** Centers the dialog over its owner, or on the screen when there is none. */
	public static void centerWindow(Component owner, Window dialog) {
		// Call after the dialog is sized, since its size sets the position.
		dialog.setLocationRelativeTo(owner);
	}
}
