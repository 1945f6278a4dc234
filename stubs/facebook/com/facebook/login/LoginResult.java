package com.facebook.login;

/** Stand-in for the Facebook SDK: never made, since the stand-in signs in nobody. */
public class LoginResult {
}
