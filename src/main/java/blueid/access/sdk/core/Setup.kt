package blueid.access.sdk.core

import java.nio.ByteBuffer

/**
 * Initializes the native library context.
 */
external fun blueInit(): Int

/**
 * Releases any resources allocated by the native library context.
 */
external fun blueRelease(): Int

/**
 * Retrieve the version information from the runtime library.
 */
external fun getVersionInfo(buffer: ByteBuffer): Int
