// Stand-in for the outside base library: only the members this project calls, written from its callers.
package com.tencent.base.os.clock;

/** What a tick hands to its OnClockListener. */
public abstract class Clock {}
