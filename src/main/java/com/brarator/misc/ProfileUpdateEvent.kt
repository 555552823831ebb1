/*
 * Field-less marker class whose instances carry nothing beyond their type.
 */
package com.brarator.misc

class ProfileUpdateEvent
