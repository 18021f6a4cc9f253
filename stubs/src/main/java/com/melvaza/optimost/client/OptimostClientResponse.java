/* Stand-in for the Optimost A/B-testing client (service answers), written from the project's callers. */
package com.melvaza.optimost.client;

/** What the service answered: its messages. */
public class OptimostClientResponse {

    /** A message of the service: a code (400 bad request, 402 bad account or user) and text. */
    public static class Message {

        private final int mCode;
        private final String mMessage;

        public Message(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        public int getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getLocalizedMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            return mCode + " " + mMessage;
        }
    }
}
