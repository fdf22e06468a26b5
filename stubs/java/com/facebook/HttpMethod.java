/*
 * A stand-in for the Facebook SDK 3 enum com.facebook.HttpMethod: the one method FacebookUtil
 * uses.
 */
package com.facebook;

public enum HttpMethod {
    GET
}
