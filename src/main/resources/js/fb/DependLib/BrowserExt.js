/* The printer browser's extension functions come from the device itself; outside it this file only declares the name. */
window.BrowserExt = window.BrowserExt || {};
