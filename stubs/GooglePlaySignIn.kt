// Stand-in for Google Play sign-in: a code naming the local user.
package com.example.sudoku.stubs

object GooglePlaySignIn {
    fun requestServerAuthCode(clientId: String) = "$clientId:${System.getProperty("user.name")}"
}
