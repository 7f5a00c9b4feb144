package de.dranovia.test.tiger.canopy.client.dto;

import java.util.List;

/** Response body from the bulk-add endpoint. */
public record BulkAddResponse(List<ProxiedHostDto> added, List<ProxiedHostDto> unchanged) {}
