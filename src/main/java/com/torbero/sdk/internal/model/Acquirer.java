package com.torbero.sdk.internal.model;

/**
 * A card acquirer of the merchant, with the credentials of its platform and the name parts of the
 * card readers it serves (lower case, matched against a reader's lower-cased name).
 */
public class Acquirer {

    public enum Type {
        WIRECARD,
        TORBERO
    }

    private String acquirerType;
    private String username;
    private String password;
    private String apiPath;
    private String[] terminalNameComponents;

    public void setAcquirerType(String acquirerType) {
        this.acquirerType = acquirerType;
    }

    /**
     * Case-insensitive match on the enum name, so "wirecard" matches WIRECARD; a null acquirerType
     * matches nothing.
     */
    public boolean isAcquirerType(Type type) {
        return type.name().equalsIgnoreCase(acquirerType);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    /**
     * No setter here; null when never filled.
     */
    public String[] getTerminalNameComponents() {
        return terminalNameComponents;
    }
}
