/*
 * Stands in for the host application server: the languages users chose (the program only has
 * it handed in; users' languages are in the host data, see ExtDeviceAPI).
 */
package com.brarorex.server.lang.service;

public class UserLocaleManager {
}
