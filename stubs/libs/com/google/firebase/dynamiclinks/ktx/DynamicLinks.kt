// Stand-in for com.google.firebase.dynamiclinks.ktx (firebase-dynamic-links-ktx): Firebase.dynamicLinks,
// dynamicLink { link; domainUriPrefix; androidParameters(pkg) {} }, delegating to FirebaseDynamicLinks/DynamicLink.Builder.
package com.google.firebase.dynamiclinks.ktx

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

/** Receiver of dynamicLink { }: property syntax over DynamicLink.Builder, whose setters have no getters in this SDK version. */
class DynamicLinkBuilder(val builder: DynamicLink.Builder) {
    var link: Uri? = null
        set(value) { field = value; if (value != null) builder.setLink(value) }
    var domainUriPrefix: String? = null
        set(value) { field = value; if (value != null) builder.setDomainUriPrefix(value) }
}

fun FirebaseDynamicLinks.dynamicLink(init: DynamicLinkBuilder.() -> Unit): DynamicLink =
    DynamicLinkBuilder(createDynamicLink()).apply(init).builder.buildDynamicLink()

fun DynamicLinkBuilder.androidParameters(packageName: String, init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    builder.setAndroidParameters(DynamicLink.AndroidParameters.Builder(packageName).apply(init).build())
}
