/*
 * Callbacks a plugin implements; onLoad hands it the PluginHost it calls back into.
 */
package org.belnelor.kick.plugin.api

interface EntryPoint {
    fun onLoad(host: PluginHost)
    fun onUnload()
}
