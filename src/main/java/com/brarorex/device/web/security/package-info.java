/**
 * Places the EverythingIsNonnullByDefault annotation on the whole security package through its
 * package declaration.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web.security;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
