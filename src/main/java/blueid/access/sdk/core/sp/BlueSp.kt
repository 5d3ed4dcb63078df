package blueid.access.sdk.core.sp

import java.nio.ByteBuffer

/**
 * Signs the token in the input buffer with the given private key.
 */
external fun blueSpSignTokenExt(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer, privateKeyBuffer: ByteBuffer): Int

/**
 * Builds the manufacturer data for the input buffer.
 */
external fun blueSPManfDataExt(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer): Int
