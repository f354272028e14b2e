/**
 * Declares this package and applies the EverythingIsNonnullByDefault annotation to the whole
 * package.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web.konica.ioption;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
