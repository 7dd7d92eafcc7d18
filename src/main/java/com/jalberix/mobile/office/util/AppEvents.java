/*
 * Groups small immutable event types. Each carries at most one final value set in its constructor,
 * so subscribers tell the events apart by class.
 */
package com.jalberix.mobile.office.util;

import com.jalberix.mobile.office.data.model.Message;

/**
 * Events posted on the app's RxBus.
 */
public final class AppEvents {

    /**
     * Carries no data; it only signals that a change happened.
     */
    public static class ConnectivityChangedEvent {
    }

    public static class NightModeEvent {
        public final boolean enabled;

        public NightModeEvent(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class SmsModeEvent {
        public final boolean enabled;

        public SmsModeEvent(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Holds the message object itself, not a copy, so any change a receiver makes is seen by
     * everyone who holds it.
     */
    public static class MessageAddedEvent {
        public final Message message;

        public MessageAddedEvent(Message message) {
            this.message = message;
        }
    }

    /**
     * Carries the id of the stored message to show again.
     */
    public static class MessageRetryEvent {
        public final long message;

        public MessageRetryEvent(long message) {
            this.message = message;
        }
    }
}
