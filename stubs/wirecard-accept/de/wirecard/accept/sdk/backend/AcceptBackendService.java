/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk.backend;

public class AcceptBackendService {

    /** A backend answer: a body, or an error. */
    public static class Response<B, E> {
        private final B body;
        private Error error;

        public Response(B body) {
            this.body = body;
        }

        public boolean hasError() {
            return error != null;
        }

        public B getBody() {
            return body;
        }

        public Error getError() {
            return error;
        }

        @Override
        public String toString() {
            return "Response body=" + body + " error=" + error;
        }
    }

    public static class Error {
        public int httpErrorCode;
        public Exception optionalException;
        public String type;
        public Object optionalBody;

        @Override
        public String toString() {
            return "Error " + type + " http " + httpErrorCode;
        }
    }
}
