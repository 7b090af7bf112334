/*
 * Gson sets these private fields straight from the JSON body, without setters; any key that is
 * missing from a given answer leaves its field null. A caller must therefore null-check the part
 * it reads. The object is only read by the SDK, never built by it, so only getters exist.
 */
package com.torbero.sdk.internal.api;

import com.torbero.sdk.internal.model.Outlet;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Register;
import com.torbero.sdk.internal.model.User;

import java.util.List;

/**
 * Body of every answer of the payments server, error answers included; each call reads the part
 * it asked for.
 */
public class BaseResponse {

    private Status status;
    private SignIn login;
    private User user;
    private Payment payment;
    private List<Register> registers;
    private List<Outlet> outlets;

    public Status getStatus() {
        return status;
    }

    public SignIn getLogin() {
        return login;
    }

    public User getUser() {
        return user;
    }

    public Payment getPayment() {
        return payment;
    }

    public List<Register> getRegisters() {
        return registers;
    }

    public List<Outlet> getOutlets() {
        return outlets;
    }

    /**
     * Holds the server's status message, which an error answer also carries.
     */
    public static class Status {
        private String message;

        public String getMessage() {
            return message;
        }
    }

    /**
     * Holds the access token returned by a sign-in answer.
     */
    public static class SignIn {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
