package org.belnelor.kick.ui.screen

import android.content.Context
import android.net.Uri

import org.belnelor.kick.core.SettingsState
import org.belnelor.kick.core.uriToAttachment
import org.belnelor.kick.data.Attachment

// Reads the picked uri into an attachment using the configured image quality.
internal fun readAttachment(context: Context, uri: Uri, settings: SettingsState): Result<Attachment> =
    uriToAttachment(context, uri, settings.imageQuality)
