package com.brarorex.device.web.ricoh.installer;

// ────────────────────────────────────────────────────────────────────────
// Value Objects
// ────────────────────────────────────────────────────────────────────────

public record Application(String productId, String name, String version) {}
