// Ricoh card login: the card reader of the device types the card number into the login form, which is then sent.
