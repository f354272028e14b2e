/**
 * Marks the whole package with the EverythingIsNonnullByDefault annotation.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web.konica;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
