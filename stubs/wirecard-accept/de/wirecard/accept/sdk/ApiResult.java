/* Stand-in for the Wirecard Accept card-terminal SDK (a device SDK that no registry serves): only the members the SDK calls. */
package de.wirecard.accept.sdk;

public class ApiResult {

    public enum Code {
        Ok,
        Network
    }

    private final Code code;

    public ApiResult(Code code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == Code.Ok;
    }

    public Code getCode() {
        return code;
    }

    public String getDescription() {
        return code.name();
    }

    public String toDebugString() {
        return "ApiResult code=" + code;
    }
}
