/*
 * Returns a click callback that, when invoked, passes this server's link to copyText.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.ui.copyText

internal fun copyLinkAction(context: Context, server: ServerProfile): () -> Unit {
    return { copyText(context, server.link) }
}
