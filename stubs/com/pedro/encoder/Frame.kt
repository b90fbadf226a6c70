// Stand-in for the RTMP streaming library's captured buffer: the bytes of one read.
package com.pedro.encoder

class Frame(val buffer: ByteArray, val offset: Int, val size: Int, val timeStamp: Long)
