/*
 * Holds the key names for the push service's SharedPreferences file, which is itself named by
 * PREF_PUSH_SERVICE. Writers and readers of the device topic, domain and connection state must use
 * these same keys.
 */
package com.dravivex.push;

@SuppressWarnings("ALL") public class PushPreferences {
    public static final String PUSH_TOPIC = "push_topic";
    public static final String PUSH_PUBLIC_TOKEN = "push_public_topic";
    public static final String PUSH_NOTIFICATION = "push_notification";
    public static final String PUSH_DOMAIN = "push_domain";
    public static final String PUSH_LAST_CONNECTION = "push_last_connection";
    public static final String PUSH_SERVICE_STARTED = "push_isStarted";
    public static final String PREF_PUSH_SERVICE = "push_service_preference";
    public static final String PUSH_SERVICE_RETRY = "push_retryInterval";
    public static final String PUSH_SERVICE_RETRY_NUMBER = "push_retryIntervalNumber";
}
