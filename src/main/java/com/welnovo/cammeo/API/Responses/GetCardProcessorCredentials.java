/*
 * Parses the card-processor reply into a status, a username, a password, a processor name and two
 * optional keys. The fields are filled only when the status is "ok". Parsing errors are swallowed.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class GetCardProcessorCredentials {

    public String response = "connection-error";
    public String username;
    public String password;
    public String processor;
    public String key1;
    public String key2;

    public GetCardProcessorCredentials ParseJSON(JSONObject jsonObject) {
        try {
            this.response = jsonObject.getString("response");
            if (response.equals("ok")) {
                this.username = jsonObject.getString("username");
                this.password = jsonObject.getString("password");
                this.processor = jsonObject.getString("processor");
                // key1 and key2 are optional and stay null when absent. A missing username,
                // password or processor ends parsing instead, leaving the later fields null.
                if (jsonObject.has("key1")) {
                    this.key1 = jsonObject.getString("key1");
                }
                if (jsonObject.has("key2")) {
                    this.key2 = jsonObject.getString("key2");
                }
            }
        }
        catch (Exception e) {
        }
        return this;
    }



}
