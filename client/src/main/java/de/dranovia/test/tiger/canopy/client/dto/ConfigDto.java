package de.dranovia.test.tiger.canopy.client.dto;

import de.dranovia.test.tiger.canopy.client.config.ControlMode;

/** Full runtime configuration. */
public record ConfigDto(String tigerProxyUrl,
                        ControlMode controlMode,
                        int dnsPort) {}
