package com.galsalin.passengerapp.imageCropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.galsalin.passengerapp.utils.FlavourConstants;

import java.io.File;

/**
 * Picking the picture that CropActivity crops: a chooser of the camera and the gallery, and the
 * reading of its result.
 */
public class CropImage {

    /**
     * The request code the chooser answers with; ProfileActivity handles it.
     */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    /**
     * Opens a chooser of the gallery and the camera. The camera writes its photo to the capture
     * file, whose content Uri getPickImageResultUri then returns.
     */
    public static void startPickImageActivity(Activity activity) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageUri(activity));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooserIntent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The gallery answers with the picked image's Uri as data; the camera answers with no data
     * (or its own action), and its photo is in the capture file.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageUri(context) : data.getData();
    }

    /**
     * A content Uri is read through its provider and needs no permission here. A file Uri needs
     * READ_EXTERNAL_STORAGE, which from Android M on must be granted at run time.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && "file".equals(uri.getScheme())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The camera's file, shared through the app's FileProvider as ProfileActivity's photos are.
     */
    private static Uri getCaptureImageUri(Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pickImageResult.jpeg");
        return FileProvider.getUriForFile(context, FlavourConstants.fileProvider, file);
    }
}
