package com.jalvetec.security.admin;

/**
 * Prepares what the security system keeps its data in; run once at security startup.
 */
public interface WsSecurityInfrastructureInitializer {

	boolean initialize();
}
