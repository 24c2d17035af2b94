// Stand-in for io.antmedia.webrtcandroidframework.apprtc.CallActivity (Ant Media WebRTC Android SDK): only the
// class that callers name in the Intent they hand to WebRTCClient.init.
package io.antmedia.webrtcandroidframework.apprtc

import android.app.Activity

open class CallActivity : Activity()
