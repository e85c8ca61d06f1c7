/*
 * Checks pushChannelRegisterByJs, which creates a notification channel from script options and
 * reports through success, fail and complete callbacks. options() builds a channel request whose
 * three callbacks each append "name code message" to calls. Each test sets UTSAndroid's app
 * context before the call, and the tests assert the channel stored in NotificationManager and the
 * exact order of the callbacks.
 */
package uts.sdk.modules.CMYPushChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

@RunWith(RobolectricTestRunner.class)
public class PushChannelRegisterTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Casts the result to PushChannelRegisterRes, so every callback path must pass that type.
     */
    private UTSCallback record(final String name) {
        return new UTSCallback() {
            @Override
            public void invoke(Object result) {
                PushChannelRegisterRes res = (PushChannelRegisterRes) result;
                calls.add(name + " " + res.getCode() + " " + res.getMsg());
            }
        };
    }

    private PushChannelRegisterOptsJSONObject options() {
        PushChannelRegisterOptsJSONObject options = new PushChannelRegisterOptsJSONObject();
        // Channel id, name, description and importance, which the first test reads back from
        // NotificationManager.
        options.options = new InnerOptions("orders", "Orders", "Order updates", NotificationManager.IMPORTANCE_HIGH);
        options.setSuccess(record("success"));
        options.setFail(record("fail"));
        options.setComplete(record("complete"));
        return options;
    }

    @Test
    public void registersTheChannelThenAnswersSuccessAndComplete() {
        Application app = RuntimeEnvironment.getApplication();
        UTSAndroid.setAppContext(app);

        IndexKt.pushChannelRegisterByJs(options());

        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("orders");
        assertEquals("Orders", channel.getName());
        assertEquals("Order updates", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Exactly success then complete, with no fail.
        assertEquals(2, calls.size());
        assertEquals("success 1 消息通道「Orders」注册成功", calls.get(0));
        assertEquals("complete 1 消息通道「Orders」注册成功", calls.get(1));
    }

    @Test
    public void aThrowingSuccessCallbackIsNotReportedAsAFailure() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication());
        PushChannelRegisterOptsJSONObject options = options();
        options.setSuccess(new UTSCallback() {
            @Override
            public void invoke(Object result) {
                // Replaces the recording success callback with one that throws.
                throw new IllegalStateException("page error");
            }
        });

        IndexKt.pushChannelRegisterByJs(options);

        // Only complete is recorded: the throw is neither reported to fail nor propagated out of
        // pushChannelRegisterByJs.
        assertEquals(1, calls.size());
        assertEquals("complete 1 消息通道「Orders」注册成功", calls.get(0));
    }

    @Test
    public void withoutAnApplicationItAnswersFailThenCompleteWithTheError() {
        // Without a context the call fails with a NullPointerException; fail receives code 0 and
        // the error text.
        UTSAndroid.setAppContext(null);

        IndexKt.pushChannelRegisterByJs(options());

        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("fail 0 java.lang.NullPointerException"));
        // complete carries the same code and message as fail.
        assertEquals(calls.get(0).replace("fail", "complete"), calls.get(1));
    }
}
