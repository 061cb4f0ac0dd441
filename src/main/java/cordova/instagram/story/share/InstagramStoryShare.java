/*
 * Cordova plugin that posts a sticker and a background image to an Instagram story. Each image
 * arrives as a base64 data string. It is decoded into a temporary PNG in the app's external files
 * directory and exposed through a FileProvider content URI. The two URIs then go into an
 * ADD_TO_STORY intent, and any failure along the way ends as an error callback carrying the
 * exception message.
 */
package cordova.instagram.story.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.xservices.plugins.FileProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InstagramStoryShare extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("shareViaInstagram")) {
            // Argument 0 is the sticker and argument 1 the background; a missing argument throws
            // JSONException out of execute.
            String stickerImage = args.getString(0);
            String backgroundImage = args.getString(1);
            shareViaInstagram(stickerImage, backgroundImage, callbackContext);
            return true;
        }
        return false;
    }

    private Uri getUriForBase64(String base64ImageData, String fileName) throws IOException {
        // Keeps only the text after the eight-character marker, e.g. "data:image/png;base64,AAAA"
        // yields "AAAA".
        String base64Image = base64ImageData.substring(base64ImageData.indexOf(";base64,") + 8);
        FileOutputStream mFileOutputStream = null;
        if (base64Image != null && base64Image.length() > 0) {
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            File dir = this.webView.getContext().getExternalFilesDir(null);
            File file = null;
            try {
                // The file name starts with the given prefix plus a generated unique part and ends
                // in .png, so repeated shares do not overwrite each other.
                file = File.createTempFile(fileName, ".png", dir);
                mFileOutputStream = new FileOutputStream(file, true);
            } catch (Exception e) {
                e.printStackTrace();
                // Passed on, so shareViaInstagram reports the failure to the caller.
                throw e;
            }
            try {
                mFileOutputStream.write(bytes);
                mFileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Closed in finally so the stream is released even when writing fails.
                mFileOutputStream.close();
            }
            return FileProvider.getUriForFile(this.cordova.getActivity().getApplicationContext(), this.cordova.getActivity().getPackageName() + ".sharing.provider", file);
        } else {
            // An empty payload gives null instead of a file.
            return null;
        }
    }

    private void shareViaInstagram(String stickerImage, String backgroundImage, CallbackContext callbackContext) {
        try {
            Uri imgUri = getUriForBase64(backgroundImage, "bg_image");
            Uri interactiveAssetUri = getUriForBase64(stickerImage, "sticker_image");

            // Create the Intent using the Instagram story action.
            Intent share = new Intent("com.instagram.share.ADD_TO_STORY");
            String sourceApplication = "com.obmelor.app";

            // Identify the source application.
            share.putExtra("source_application", sourceApplication);

            // Grant read access and set the background image with its MIME type
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setDataAndType(imgUri, "image/*");

            // Add the URI for the sticker image
            share.putExtra("interactive_asset_uri", interactiveAssetUri);

            // Instantiate activity and verify it will resolve implicit intent
            Activity activity = this.cordova.getActivity();
            // The read-grant flag covers the intent's data URI but not URIs passed as extras, so
            // the sticker URI needs its own grant to the Instagram package.
            activity.grantUriPermission("com.instagram.android", interactiveAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (activity.getPackageManager().resolveActivity(share, 0) != null) {
                activity.startActivityForResult(share, 0);
                // Success is reported as soon as the activity is launched, not when the story is
                // posted.
                callbackContext.success("shared");
            } else {
                callbackContext.error("no_intent");
            }
        }
        catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }
    }
}
