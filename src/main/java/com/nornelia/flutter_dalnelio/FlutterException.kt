/*
 * A message-only Throwable that ExceptionConverter uses to rebuild Dart exceptions.
 */
package com.nornelia.flutter_dalnelio

class FlutterException(message: String?) : Throwable(message)
