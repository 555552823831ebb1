/*
 * Wraps one Photo in a read-only property so it travels as one object.
 */
package com.brarator.misc

import com.brarator.parse.Photo

class PhotoSaveEvent(val photo: Photo)
