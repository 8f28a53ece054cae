// Stand-in for an ad SDK that no registry serves: MainActivity starts it, and it does nothing.
package com.goodness

import android.content.Context

object ZAndroidSDK {
    fun init(context: Context) {}
}

object A {
    fun f(context: Context) {}
}
