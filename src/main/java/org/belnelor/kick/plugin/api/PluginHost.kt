/*
 * Defines what the host app offers a plugin: the current Activity or app context, backend requests
 * that return strings and may be interrupted, short messages, dialogs, screen navigation, and the
 * plugin's own package name.
 */
package org.belnelor.kick.plugin.api

import android.app.Activity
import android.content.Context

interface PluginHost {
    /** Текущая Activity или null. */
    fun activity(): Activity?

    /** Application context. */
    fun appContext(): Context

    /** GET на backend сервер. */
    @Throws(InterruptedException::class)
    fun apiGet(path: String): String

    /** POST JSON на backend сервер. */
    @Throws(InterruptedException::class)
    fun apiPost(path: String, body: String): String

    /** DELETE на backend сервер. По умолчанию возвращает пустую строку. */
    @Throws(InterruptedException::class)
    fun apiDelete(path: String): String = ""

    /** Показать короткое сообщение пользователю. */
    fun toast(msg: String)

    /**
     * Показать диалог с заголовком, текстом, картинкой и кнопкой.
     * Реализация по умолчанию ничего не делает.
     *
     * @param title         заголовок диалога.
     * @param body          текст диалога.
     * @param imageDataUrl  картинка (data URL) или пусто.
     * @param buttonText    подпись кнопки.
     * @param onDismiss     вызывается при закрытии диалога.
     */
    fun showDialog(
        title: String,
        body: String,
        imageDataUrl: String,
        buttonText: String,
        onDismiss: () -> Unit,
    ) {
    }

    /**
     * Запрос хосту открыть экран name с необязательным аргументом arg.
     */
    fun openScreen(name: String, arg: String? = null)
    
    /** Имя пакета плагина. */
    fun pluginPackage(): String
}
