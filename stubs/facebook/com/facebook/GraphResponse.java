// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): only the members the app calls.
// The answer to a Graph request; the app reads only the JSON object handed beside it.
package com.facebook;

/**
 * Carries no JSON object or error, unlike the SDK's GraphResponse, which exposes getJSONObject()
 * and getError().
 */
public class GraphResponse {

    GraphResponse() {
    }
}
