package de.dranovia.test.tiger.canopy.client.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/** Request body for adding multiple proxied hosts at once. */
public record BulkAddRequest(@NotEmpty @Valid List<AddProxiedHostRequest> hosts) {}
