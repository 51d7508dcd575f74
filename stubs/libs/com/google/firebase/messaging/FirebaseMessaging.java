// Stand-in for Firebase Cloud Messaging (not served here): a local push client with no network.
// The token is a random UUID made on the device and kept in SharedPreferences; topic
// subscriptions are only recorded. Written from the app's callers only.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS = "push_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";

    private static FirebaseMessaging instance;
    private static Context appContext;

    /** Used when no Context could be found: the token then lives only as long as the process. */
    private String memoryToken;
    private final Set<String> memoryTopics = new HashSet<>();

    private FirebaseMessaging() {
    }

    /**
     * Never throws in this stub, unlike the real getInstance, which throws IllegalStateException
     * when the default FirebaseApp is not initialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Records the application context (called by {@link FirebaseMessagingService#onCreate()}).
     * The running Application, looked up on each use, comes first (a test run makes a new one per
     * test); this context is the fallback.
     */
    static synchronized void init(Context context) {
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private static synchronized SharedPreferences prefs() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                appContext = (Context) app;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // No application yet: fall back to the recorded context, or to memory.
        }
        return appContext == null ? null : appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The device's push token, made once and kept across starts. */
    public synchronized Task<String> getToken() {
        SharedPreferences p = prefs();
        if (p == null) {
            if (memoryToken == null) {
                memoryToken = UUID.randomUUID().toString();
            }
            return Tasks.forResult(memoryToken);
        }
        String token = p.getString(KEY_TOKEN, null);
        if (token == null) {
            token = memoryToken != null ? memoryToken : UUID.randomUUID().toString();
            p.edit().putString(KEY_TOKEN, token).apply();
        }
        memoryToken = token;
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        updateTopics(topic, true);
        // Already complete in this stub, unlike the real task, which finishes only after the
        // server has answered.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        updateTopics(topic, false);
        return Tasks.forResult(null);
    }

    private synchronized void updateTopics(String topic, boolean subscribe) {
        if (subscribe) {
            memoryTopics.add(topic);
        } else {
            memoryTopics.remove(topic);
        }
        SharedPreferences p = prefs();
        if (p != null) {
            Set<String> topics = new HashSet<>(p.getStringSet(KEY_TOPICS, new HashSet<>()));
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            p.edit().putStringSet(KEY_TOPICS, topics).apply();
        }
    }
}
