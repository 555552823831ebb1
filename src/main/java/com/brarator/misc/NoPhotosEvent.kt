/*
 * Data-free marker type; an instance signals only by its class.
 */
package com.brarator.misc

class NoPhotosEvent
