// Stand-in for Google Play in-app billing: the result of a billing operation. Response 0 is
// success, 1 is "user cancelled", 8 is "item not owned".
package com.ralnevan.ww.android.bank.iab;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
