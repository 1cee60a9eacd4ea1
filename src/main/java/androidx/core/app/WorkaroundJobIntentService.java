package androidx.core.app;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * JobIntentService that records a SecurityException thrown while dequeuing work
 * and treats it as having no more work instead of crashing.
 */
@SuppressWarnings("ALL")
public abstract class WorkaroundJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Returning null reads as an empty queue, so work handling ends instead of the
            // exception escaping.
            return null;
        }
    }

}
