package de.dranovia.test.tiger.canopy.client.dto;

import jakarta.validation.constraints.NotBlank;

/** Request body for updating the Tiger Proxy URL. */
public record UpdateProxyUrlRequest(@NotBlank String url) {}
