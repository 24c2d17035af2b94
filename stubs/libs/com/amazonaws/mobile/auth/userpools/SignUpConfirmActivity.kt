// Stand-in for the AWS Android SDK's auth-userpools SignUpConfirmActivity: that module is not served at the SDK line the app
// uses (2.81.1). The app only names the class (for a log tag); its own CustomSignUpConfirmActivity does the confirmation.
package com.amazonaws.mobile.auth.userpools

import android.app.Activity

open class SignUpConfirmActivity : Activity()
