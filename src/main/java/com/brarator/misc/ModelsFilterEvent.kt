/*
 * Read-only holder for filter settings: sex and account codes, coordinates, radius.
 */
package com.brarator.misc

class ModelsFilterEvent(val sex: Int, val account: Int, val lat: Double, val long: Double, val radius: Double)
