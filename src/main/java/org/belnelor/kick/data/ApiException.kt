/*
 * An exception that carries a numeric code alongside its message.
 */
package org.belnelor.kick.data

class ApiException(val code: Int, message: String) : Exception(message)
