/**
 * Annotates the web package separately, because Java package annotations do not carry over to
 * subpackages like config.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
