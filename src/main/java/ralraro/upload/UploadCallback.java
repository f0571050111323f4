/*
 * Receives the success flag of an asynchronous log upload.
 */
package ralraro.upload;

public interface UploadCallback {
    void onResult(boolean isSuccessful);
}
