// Stand-in for the in-app billing library (a Google Play billing wrapper), which is not served
// here: the outcome of a billing call as a Play billing response code.
package net.pellatix.android.iab;

/**
 * A billing response code; 0 is OK, 1 user cancelled, 7 item already owned, 8 item not owned.
 */
public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
