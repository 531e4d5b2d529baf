// Stand-in for ARCore's exception; see ../ArCore.kt.
package com.google.ar.core.exceptions

class UnavailableDeviceNotCompatibleException : Exception()
