package com.brarator.misc

/**
 * Carries the id of the photo that was just deleted.
 */
class PhotoDeleteEvent(val id: String)
