// Ricoh pages: the pages work without script; the embedded application on the device reads the values the pages carry.
