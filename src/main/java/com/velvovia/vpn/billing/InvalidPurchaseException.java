/*
 * Unchecked IllegalStateException subtype with no added fields, constructors or behavior.
 */
package com.velvovia.vpn.billing;

public class InvalidPurchaseException extends IllegalStateException {
}
