/**
 * Applies the EverythingIsNonnullByDefault annotation to the whole controller package, not to a
 * single class.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web.controller;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
