// Stand-in for the outside serialization library: an encoding of this project's own (not any
// published wire format), written from its callers.
package com.qq.taf.jce;

import java.nio.ByteBuffer;

/** Told when JceOutputStream fails to grow its buffer from oldLen to newLen. */
public interface OnIllegalArgumentException {
    void onException(IllegalArgumentException e, ByteBuffer bs, int oldLen, int newLen);
}
