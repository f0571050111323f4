// Stand-in for the outside serialization library: an encoding of this project's own (not any
// published wire format), written from its callers. See JceOutputStream for the layout.
package com.qq.taf.jce;

/** A struct whose fields are bound to numeric tags. Subclasses need a public no-arg constructor. */
public abstract class JceStruct {
    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);

    /** Debug dump hook; the stand-in prints nothing. */
    public void display(StringBuilder sb, int level) {
    }
}
