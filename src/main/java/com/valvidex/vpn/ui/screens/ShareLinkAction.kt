/*
 * Returns a click callback that, when invoked, passes this server's link to shareText.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.ui.shareText

internal fun shareLinkAction(context: Context, server: ServerProfile): () -> Unit {
    return { shareText(context, server.link) }
}
