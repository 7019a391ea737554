// Stand-in for Firebase (ktx): the entry point the Firebase Kotlin extensions hang on.
package com.google.firebase.ktx

object Firebase
