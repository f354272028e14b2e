/**
 * Places the same EverythingIsNonnullByDefault annotation on the whole session package through its
 * package declaration.
 */
@EverythingIsNonnullByDefault
package com.brarorex.device.web.session;

import biz.papercut.pcng.common.annotations.EverythingIsNonnullByDefault;
