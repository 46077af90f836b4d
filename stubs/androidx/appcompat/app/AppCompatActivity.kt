// Stand-in for androidx.appcompat's AppCompatActivity (Google's Maven is not reachable here), which
// React Native's ReactActivity extends. It is a plain platform Activity and adds nothing.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
