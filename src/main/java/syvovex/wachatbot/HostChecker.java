package syvovex.wachatbot;

import android.content.Intent;
import android.os.Bundle;

import java.util.Random;

/**
 * The parts of the Tasker plug-in protocol that the condition uses: the data that passes through
 * the host from the REQUEST_QUERY broadcast to the QUERY_CONDITION intent, the host's capabilities,
 * and the variables handed back to the host.
 */
public final class HostChecker {

    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
    private static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";

    /**
     * Hands the variables (%message, %number, ...) back to the host in the result extras.
     */
    public static void putResults(final Bundle resultExtras, final Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
    }

    public static final class ConditionQuery {

        /**
         * Whether the querying host takes variables back from a condition.
         */
        public static boolean matches(final Bundle extrasFromHost) {
            return extrasFromHost != null
                    && (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & CAPABILITY_CONDITION_RETURN_VARIABLES) != 0;
        }
    }

    public static final class ExtrasReader {

        private static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
        private static final String MESSAGE_ID_KEY = "net.dinglisch.android.tasker.MESSAGE_ID";
        private static final Random random = new Random();

        /**
         * Stamps the request with a new message id, so that the host queries once for each message.
         */
        public static void prepareExtras(final Intent requestQueryIntent) {
            passThroughBundle(requestQueryIntent).putInt(MESSAGE_ID_KEY, random.nextInt(Integer.MAX_VALUE) + 1);
        }

        public static void putExtras(final Intent requestQueryIntent, final Bundle data) {
            passThroughBundle(requestQueryIntent).putAll(data);
        }

        /**
         * The data put into the request, as the host passes it on in the query intent.
         */
        public static Bundle read(final Intent queryConditionIntent) {
            return queryConditionIntent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        private static Bundle passThroughBundle(final Intent intent) {
            Bundle bundle = intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
            if (bundle == null) {
                bundle = new Bundle();
                intent.putExtra(EXTRA_PASS_THROUGH_DATA, bundle);
            }
            return bundle;
        }
    }
}
