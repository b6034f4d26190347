/*
 * Checks EventStorage with a stub agent. Events are stored under agent names, and a flush hands
 * the named agent only its own events, in store order. Events the agent reports as failed are
 * kept, and the store survives the delegate's onStop so that a new EventStorage for the same app
 * can send them. The stub records each send and counts each flushIsDone call.
 */
package com.caltavia.ttplugins.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.caltavia.ttplugins.core.common.TTPAppInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {

    /** An agent that fails to send the events named in failing. */
    private static final class Agent extends TTPAnalyticsAgent {
        /**
         * Each send is recorded as event name followed by the params' JSON text, for example
         * "a{\"n\":1}".
         */
        final List<String> sent = new ArrayList<>();
        /**
         * Names whose send returns false, which tells storage the send failed.
         */
        final Set<String> failing = new HashSet<>();
        int flushes;

        @Override
        protected boolean agentConfigure() {
            return true;
        }

        @Override
        protected boolean agentLogEvent(String eventName, JSONObject jsonParams) {
            sent.add(eventName + jsonParams);
            return !failing.contains(eventName);
        }

        @Override
        protected JSONObject agentModifyParams(String eventName, JSONObject jsonParams, boolean excludeExtras) {
            // Params pass through unchanged, so the recorded text equals the stored JSON.
            return jsonParams;
        }

        @Override
        protected void flushIsDone() {
            flushes++;
        }

        @Override
        public String getCustomerUserId() {
            return null;
        }

        @Override
        public String getName() {
            return "Agent";
        }

        @Override
        public void onReceivedGeo(String countryCode) {
        }
    }

    @Test
    public void aFlushSendsTheAgentsEventsInOrderKeepsTheFailedOnesAndTheStoreOutlivesAStop() throws Exception {
        // A Robolectric activity provides the context that TTPAppInfo needs.
        TTPAppInfo appInfo = new TTPAppInfo(Robolectric.buildActivity(Activity.class).create().get());
        EventStorage storage = new EventStorage(appInfo);
        Agent agent = new Agent();
        storage.storeEvent("Agent", "a", new JSONObject("{\"n\":1}"));
        // Stored under another agent's name, so a flush for "Agent" must skip it.
        storage.storeEvent("Other", "x", new JSONObject());
        storage.storeEvent("Agent", "b", null);
        agent.failing.add("b");

        storage.flush(agent);
        // "x" is absent, and the event stored with null params arrives as "{}".
        assertEquals(Arrays.asList("a{\"n\":1}", "b{}"), agent.sent);
        // One flushIsDone call per flush, even when an event failed.
        assertEquals(1, agent.flushes);

        // The delegate's onStop persists the store; the new EventStorage built from the same
        // appInfo reads back only the failed "b".
        storage.getDelegate().onStop();
        EventStorage afterRestart = new EventStorage(appInfo);
        agent.sent.clear();
        agent.failing.clear();
        afterRestart.flush(agent);
        // The first flush sends "b", which now succeeds; the second finds nothing to send but
        // still calls flushIsDone, so the count is 1 + 2 = 3.
        afterRestart.flush(agent);
        assertEquals(Arrays.asList("b{}"), agent.sent);
        assertEquals(3, agent.flushes);
    }
}
