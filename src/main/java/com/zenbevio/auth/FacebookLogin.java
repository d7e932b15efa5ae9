/*
 * Declares an empty class with no fields or methods.
 */
package com.zenbevio.auth;

public class FacebookLogin {
}
