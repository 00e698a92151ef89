/*
 * Hands out a fresh form-data multipart builder on each call, so parts never carry over between
 * requests.
 */
package app.fenvitor.util;

import okhttp3.MultipartBody;

public class Utils {

    /** A multipart/form-data body, as the account server takes its requests. */
    public MultipartBody.Builder getMultipartBodyBuilder() {
        return new MultipartBody.Builder().setType(MultipartBody.FORM);
    }
}
