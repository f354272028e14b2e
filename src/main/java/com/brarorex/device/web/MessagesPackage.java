/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.brarorex.device.web;

public abstract class MessagesPackage {

}
