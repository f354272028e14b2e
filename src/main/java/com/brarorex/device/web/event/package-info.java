/**
 * Marks the whole event package with the imported EverythingIsNonnullByDefault annotation,
 * declared once here.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web.event;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
