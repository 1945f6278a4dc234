// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.login;

/** Stand-in for the Facebook SDK: never made, since the stand-in signs in nobody. */
public class LoginResult {
}
