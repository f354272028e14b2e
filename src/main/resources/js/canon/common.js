// Canon (MEAP) pages: the pages work without script; nothing to set up here.
