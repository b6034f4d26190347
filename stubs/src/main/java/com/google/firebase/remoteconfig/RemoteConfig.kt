// Stand-in for Firebase Remote Config's Kotlin extension (com.google.firebase:firebase-config), which is not served here.
package com.google.firebase.remoteconfig

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = getValue(key)
