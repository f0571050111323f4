// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.os.clock;

public interface OnClockListener {
    /** Called on each tick; returning false stops the clock. */
    boolean onClockArrived(Clock clock);
}
