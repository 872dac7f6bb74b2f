// Stand-in for Firebase Authentication's AuthResult, written for this project's callers: the
// result a sign-in task carries. The callers read nothing from it.
package com.google.firebase.auth;

public class AuthResult {
}
