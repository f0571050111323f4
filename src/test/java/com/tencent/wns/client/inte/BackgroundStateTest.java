/*
 * Drives a real Activity through Robolectric after the harness start and polls WnsGlobal's runtime
 * state. setup brings the state to Foreground. A manual setBackgroundMode(true) made in between is
 * checked to have no effect, and pause followed by stop moves the state to Background.
 */
package com.tencent.wns.client.inte;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsGlobal.RuntimeState;

import harness.AppHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** After initAndStartWns, the app's activities tell the service foreground and background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStateTest {

    @Test
    public void activityLifecycleReachesTheServiceAsIdleTimespan() throws Exception {
        AppHarness h = new AppHarness().start();
        try {
            // setup runs the activity through create, start and resume. The state is polled rather
            // than read at once because the change reaches the service through the SDK, not in
            // this call.
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            AppHarness.await("foreground", () -> WnsGlobal.getRuntimeState() == RuntimeState.Foreground);

            // While the lifecycle drives the state, a manual call is ignored: a request sent after
            // it finds the service still in the foreground.
            h.wns.setBackgroundMode(true);
            AtomicReference<IWnsResult.IWnsTransferResult> r = new AtomicReference<>();
            // The answered request acts as a barrier. Once its reply is in, the earlier
            // setBackgroundMode call has had its chance to reach the service, so the Foreground
            // check that follows is meaningful.
            h.wns.sendRequest("test.echo", 15000, new byte[] {6}, r::set);
            ClientJobsTest.answer(r);
            assertEquals(RuntimeState.Foreground, WnsGlobal.getRuntimeState());

            activity.pause().stop();
            AppHarness.await("background", () -> WnsGlobal.getRuntimeState() == RuntimeState.Background);
        } finally {
            h.stop();
        }
    }
}
