/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.norlavex.calleria;

public class StatusBarNotification {
}
