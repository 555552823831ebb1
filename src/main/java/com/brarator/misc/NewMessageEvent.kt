/*
 * Marker class with no fields; only its type carries meaning.
 */
package com.brarator.misc

class NewMessageEvent
