package com.jalvetec.ui.admin;

import java.util.Map;

/**
 * Told when the system settings change.
 */
public interface WsSystemConfigListener {

	void systemConfigChanged(Map<?, ?> config);
}
