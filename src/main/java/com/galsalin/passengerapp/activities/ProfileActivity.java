/*
 * Shows the signed-in passenger's profile and runs the actions offered on it: changing the profile
 * image, editing details, logging out, sending a password-reset email and opening a payment
 * screen. Each network step starts a service with an Intent that carries one of the nested
 * ResultReceiver subclasses, and that receiver's onReceiveResult carries the flow on. For the
 * image, a picker result leads to CropActivity, whose output comes back through static fields in
 * Utils. That image is scaled, Base64-encoded into Utils.profileImage and uploaded, and on success
 * it is fetched again for display. User details are read from Utils and cleared from both Utils
 * and the "usercreds" SharedPreferences. The one ProgressDialog field is replaced by each action
 * that shows a dialog, and a receiver is expected to dismiss it.
 */
package com.galsalin.passengerapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.EditProfileDataDialogFragment;
import com.galsalin.passengerapp.fragments.VerifyAccountFragment;
import com.galsalin.passengerapp.imageCropper.CropActivity;
import com.galsalin.passengerapp.imageCropper.CropImage;
import com.galsalin.passengerapp.services.GetBraintreeTokenService;
import com.galsalin.passengerapp.services.GetProfileImageService;
import com.galsalin.passengerapp.services.RegisterPushNotificationClient;
import com.galsalin.passengerapp.services.SendResetPasswordEmailService;
import com.galsalin.passengerapp.services.UploadProfileImageService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.FlavourConstants;
import com.galsalin.passengerapp.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the verify-account fragment's listener, so the activity receives
 * onFragmentInteraction and onForgotPasswordButtonClicked.
 */
public class ProfileActivity extends AppCompatActivity implements VerifyAccountFragment.OnFragmentInteractionListener{
    Toolbar toolbar;
    /**
     * Each receiver is created once in onCreate and handed to a service as the Constants.RECEIVER
     * extra, so every service reply returns to this activity instance.
     */
    private GetBraintreeTokenResultReceiver getBraintreeTokenResultReceiver;
    private GetProfileImageResultReceiver getProfileImageResultReceiver;
    private UnregisterPushNotificationClientResultReceiver unregisterPushNotificationClientResultReceiver;
    ImageView imageView_profileImage;
    TextView textView_profileFirstName, textView_profileLastName, textView_profilePhoneNumber, textView_profileEmail;
    Button button_profileEdit, button_profileLogout, button_profilePaymentSettings;

    /**
     * These request codes are case labels in onActivityResult, so each must differ from the others
     * and from CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    final int REQUEST_CODE_PROFILE_IMAGE = 11;
    final int REQUEST_CODE_BRAINTREE_PAYMENT = 77;
    final int CROP_ACTIVITY_REQUEST_CODE = 999;

    /**
     * Shared by logout, reset email and image upload; each action assigns a new dialog here, and
     * the matching receiver dismisses whatever dialog this field holds at that moment.
     */
    private ProgressDialog dlg;
    /**
     * The image URI last taken from a REQUEST_CODE_PROFILE_IMAGE result, either the returned data
     * or the path saved by createImageFile.
     */
    private Uri picUri;
    private UploadProfileImageResultReceiver uploadProfileImageResultReceiver;
    SendResetPasswordEmailResultReceiver sendResetPasswordEmailResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        toolbar = (Toolbar) findViewById((R.id.toolbar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.imageView_toolbarLogo);
        // Each Handler is created on the main thread in onCreate, so every onReceiveResult runs on
        // the UI thread, where it may touch views and dlg.
        getBraintreeTokenResultReceiver = new GetBraintreeTokenResultReceiver(new Handler());
        uploadProfileImageResultReceiver = new UploadProfileImageResultReceiver(new Handler());
        getProfileImageResultReceiver = new GetProfileImageResultReceiver(new Handler());
        unregisterPushNotificationClientResultReceiver = new UnregisterPushNotificationClientResultReceiver(new Handler());
        sendResetPasswordEmailResultReceiver = new SendResetPasswordEmailResultReceiver(new Handler());
        textView_profileFirstName = (TextView) findViewById(R.id.textView_profileFirstName);
        // The text views are filled from the details cached in Utils, not from a network call;
        // only the image is fetched, at the end of onCreate.
        textView_profileFirstName.setText(Utils.getFirstName());
        textView_profileLastName = (TextView) findViewById(R.id.textView_profileLastName);
        textView_profileLastName.setText(Utils.getLastName());
        textView_profilePhoneNumber = (TextView) findViewById(R.id.textView_profilePhoneNumber);
        textView_profilePhoneNumber.setText(Utils.getMobile());
        textView_profileEmail = (TextView) findViewById(R.id.textView_profileEmail);
        textView_profileEmail.setText(Utils.getEmail());
        imageView_profileImage = (ImageView) findViewById(R.id.imageView_profileImage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        button_profileEdit = (Button) findViewById(R.id.button_profileEdit);
        button_profileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier dialog with the same tag is removed in the same transaction, so only
                // one edit dialog can exist; show(ft, tag) then commits it, and addToBackStack
                // lets Back pop it.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("edit_profile_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                Bundle args = new Bundle();
                args.putString("firstName", Utils.getFirstName());
                args.putString("lastName", Utils.getLastName());
                args.putString("mobile", Utils.getMobile());
                // The dialog is given only the first name and mobile, the same two fields that
                // updateUserProfileData refreshes.
                EditProfileDataDialogFragment newFragment = EditProfileDataDialogFragment.newInstance(Utils.getFirstName(), Utils.getMobile());
                newFragment.show(ft, "edit_profile_dialog");
            }
        });
        button_profileLogout = (Button) findViewById(R.id.button_profileLogout);
        button_profileLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog stays up until UnregisterPushNotificationClientResultReceiver
                // dismisses it and finishes the activity.
                dlg = new ProgressDialog(ProfileActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Logging out...");
                dlg.show();
                // In-memory details are cleared first; the push token and registration id are not
                // cleared here, because unregisterPushNotificationClient reads them from Utils and
                // the receiver clears them only afterwards.
                Utils.setClientId(null);
                Utils.setFirstName(null);
                Utils.setLastName(null);
                Utils.setEmail(null);
                Utils.setMobile(null);
                Utils.setAccountName(null);
                Utils.setAccountId(null);
                SharedPreferences sharedPreferences = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE); //private
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("clientId");
                editor.remove("firstName");
                editor.remove("lastName");
                editor.remove("email");
                editor.remove("mobile");
                editor.remove("accountName");
                editor.remove("accountId");
                editor.remove("isAccountUser");
                editor.remove("FCM_token");
                editor.remove("pushNotificationRegistrationId");
                // apply writes the removals to disk in the background, so the unregister request
                // below does not wait for them.
                editor.apply();
                unregisterPushNotificationClient();
            }
        });
        button_profilePaymentSettings = (Button) findViewById(R.id.button_profilePaymentSettings);
        button_profilePaymentSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        imageView_profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser result comes back to onActivityResult with
                // CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, which leads to the crop screen.
                CropImage.startPickImageActivity(ProfileActivity.this);
            }
        });

        // Fetches the stored image on every creation; dlg is still null then, which is why
        // GetProfileImageResultReceiver checks it before dismissing.
        Intent intent = new Intent(this, GetProfileImageService.class);
        intent.putExtra(Constants.RECEIVER, getProfileImageResultReceiver);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The home case covers the toolbar's up arrow, enabled in onCreate, and behaves like the
        // Back key.
        switch (item.getItemId()) {
            case android.R.id.home: //back button
                onBackPressed();
                break;

            case R.id.action_edit_account:
                VerifyAccountFragment fragment = new VerifyAccountFragment();
                DialogFragment newFragment = VerifyAccountFragment.newInstance();
                // The fragment is shown under the tag "VerifyAccount"; its callbacks arrive
                // through the listener methods this class implements.
                newFragment.show(getSupportFragmentManager(), "VerifyAccount");
                break;

            default:
                // Items not handled here go to the superclass, and its boolean is returned as is.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Takes a View so it can be bound as a layout click handler; the token arrives in
     * GetBraintreeTokenResultReceiver, which opens the payment screen.
     */
    public void onBraintreeSubmit(View v) {
        Intent intent = new Intent(this, GetBraintreeTokenService.class);
        intent.putExtra(Constants.RECEIVER, getBraintreeTokenResultReceiver);
        startService(intent);
    }

    /**
     * Refreshes just the first name and phone views from Utils; last name and email are left as
     * they are.
     */
    public void updateUserProfileData() {
        textView_profileFirstName.setText(Utils.getFirstName());
        textView_profilePhoneNumber.setText(Utils.getMobile());
    }

    void postNonceToServer(String nonce) {
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onForgotPasswordButtonClicked() {
        // Dismissed by SendResetPasswordEmailResultReceiver, which also decides whether to leave
        // for the reset screen.
        dlg = new ProgressDialog(this);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Trying to send an email...");
        dlg.show();

        //send the reset password email:
        Intent intent = new Intent(this, SendResetPasswordEmailService.class);
        intent.putExtra(Constants.RECEIVER, sendResetPasswordEmailResultReceiver);
        intent.putExtra("email", Utils.getEmail());
        startService(intent);
    }

    /**
     * Rounds the corners by painting an opaque rounded rectangle and then drawing the bitmap with
     * SRC_IN, which keeps source pixels only where the rectangle left alpha; outside the curved
     * corners the output stays transparent.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusDp) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the alpha of this colour matters, since SRC_IN replaces its colour with the
        // bitmap's pixels.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding: for radiusDp 8 at density 2.0 this gives 8 * 2 + 0.5 =
        // 16.5, cast to 16 px; at density 1.5, 12.5 becomes 12.
        final int cornersRadius = (int) (radiusDp * scale + 0.5f); // converting dp to pixels based on the screen resolution

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so the corners cut away show through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, cornersRadius, cornersRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * A sourceIndex of 1 opens a content picker for images; any other value requests a camera
     * capture. In both cases an output file is created first, and its path is kept in
     * Utils.mCurrentPhotoPath.
     */
    public void dispatchTakePictureIntent(int sourceIndex, int requestCode) {
        Intent takePictureIntent;

        if (sourceIndex == 1) { //select image
            takePictureIntent = new Intent();
            // Show only images, no videos or anything else
            takePictureIntent.setType("image/*");
            takePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        } else { //new photo
            // Without a camera feature the user gets a toast and no activity is started.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                //no camera on this device
                Toast.makeText(this, "Sorry, but your device does not have a camera.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }

        // When no installed app can handle the intent, nothing is started and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            //Create the File where the photo should go:
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            //Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the file into a content URI that the other app may write to;
                // the authority in FlavourConstants.fileProvider has to match the provider
                // declared in the manifest.
                Uri photoURI = FileProvider.getUriForFile(this, FlavourConstants.fileProvider, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.putExtra("sourceIndex", sourceIndex);
                startActivityForResult(takePictureIntent, requestCode);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed results are ignored for every request code, so no dialog is shown
        // and no upload starts.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PROFILE_IMAGE:
                    try {
                        // A picker returns the chosen URI as data; when data is absent, the
                        // "file:" path saved by createImageFile is used, and parsing it gives a
                        // file URI whose getPath is the absolute file path.
                        if (data != null && data.getData() != null) {
                            picUri = data.getData();
                        } else {
                            picUri = Uri.parse(Utils.mCurrentPhotoPath);
                        }

                        if (picUri != null) {
                            // EXIF is read through the content resolver for a content URI, such
                            // as the gallery's (a stream reader exists from Android 7.0 on), and
                            // from the URI's path otherwise; the bitmap itself is loaded through
                            // the content resolver.
                            ExifInterface ei;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "content".equals(picUri.getScheme())) {
                                InputStream exifStream = getContentResolver().openInputStream(picUri);
                                ei = new ExifInterface(exifStream);
                                exifStream.close();
                            } else {
                                ei = new ExifInterface(picUri.getPath());
                            }
                            // A missing orientation tag reads as ORIENTATION_NORMAL, which
                            // exifToDegrees turns into 0 degrees.
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            int angle = exifToDegrees(orientation);

                            Matrix matrix = new Matrix();
                            if (orientation != 0f) {
                                matrix.preRotate(angle);
                            }

                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), picUri);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            int newWidth = width;
                            int newHeight = height;

                            // Scaling only happens when both sides exceed 800: the shorter side
                            // becomes 800 and the longer one keeps its ratio by integer division.
                            // For 3000x4000, newWidth is 800 and newHeight is 3200000 / 3000 =
                            // 1066; a 600x2000 image is left at full size.
                            int finalSize = 800;

                            // images are bigger than needed:
                            if (width > finalSize && height > finalSize) {
                                if (width <= height) {
                                    newWidth = finalSize;
                                    newHeight = (finalSize * height) / width;
                                } else {
                                    newHeight = finalSize;
                                    newWidth = (finalSize * width) / height;
                                }
                            }

                            // Applies the EXIF rotation to the full-size bitmap first; with filter
                            // set to true it is resampled smoothly.
                            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

                            // A 90 or 270 degree turn swaps width and height, so the targets are
                            // swapped as well. A 4000x3000 file tagged ROTATE_90 gets newWidth
                            // 1066 and newHeight 800, and its rotated 3000x4000 bitmap is scaled
                            // to 800x1066.
                            if (angle == 90 || angle == 270) {
                                resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, newHeight, newWidth, false);
                            } else {
                                resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, false);
                            }

                            final String theImage = encodeToBase64(resizedBitmap);

                            // The dialog is shown only after decoding and encoding succeed, so the
                            // IOException branch below has no dialog to dismiss.
                            dlg = new ProgressDialog(ProfileActivity.this);
                            dlg.setCanceledOnTouchOutside(false);
                            dlg.setTitle("Please wait!");
                            dlg.setMessage("Updating the profile image...");
                            dlg.show();

                            // The encoded image reaches UploadProfileImageService through the
                            // static Utils.profileImage; the Intent carries only the receiver.
                            Utils.profileImage = theImage;

                            Intent intent = new Intent(this, UploadProfileImageService.class);
                            intent.putExtra(Constants.RECEIVER, uploadProfileImageResultReceiver);
                            startService(intent);
                        }
                    } catch (IOException e) {
                        // Any IOException from opening the stream, reading EXIF or loading the
                        // bitmap ends here with a toast, and nothing is uploaded.
                        e.printStackTrace();
                        Toast.makeText(this, "Could not upload the image.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case REQUEST_CODE_BRAINTREE_PAYMENT:
                    DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
                    break;

                case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                    // CropImage resolves the picked URI from the returned data.
                    Uri imageUri = CropImage.getPickImageResultUri(this, data);
                    boolean requirePermissions = false;
                    // When reading the URI needs storage permission, the permission is requested
                    // with code 201 on Android 6.0 and later, and the crop screen is not opened
                    // for this pick.
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                        requirePermissions = true;
                        // request permissions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                        }
                    }
                    if (!requirePermissions) {
                        //start the image editor
                        Intent intent = new Intent(ProfileActivity.this, CropActivity.class);
                        // CropActivity receives the image as a URI string in the "imageUri" extra
                        // and replies with CROP_ACTIVITY_REQUEST_CODE.
                        intent.putExtra("imageUri", imageUri.toString());
                        startActivityForResult(intent, CROP_ACTIVITY_REQUEST_CODE);
                    }
                    break;

                //image cropped, continue processing it:
                case CROP_ACTIVITY_REQUEST_CODE:
                    //resize the cropped image and send it:
                    dlg = new ProgressDialog(ProfileActivity.this);
                    // The dialog is shown before either branch runs; on success the upload or
                    // fetch receiver dismisses it, and on failure the catch block does.
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setTitle("Please wait!");
                    dlg.setMessage("Updating the profile image...");
                    dlg.show();
                    // CropActivity returns either a bitmap in Utils.croppedImage or, when that is
                    // null, a URI in Utils.croppedImageUri, and both branches send the same kind
                    // of upload.
                    if (Utils.croppedImage != null) {
                        Bitmap croppedBitmap = Utils.croppedImage;
                        int width = croppedBitmap.getWidth();
                        int height = croppedBitmap.getHeight();

                        int newWidth = width;
                        int newHeight = height;
                        int finalSize = 800;

                        // images are bigger than needed:
                        if (width > finalSize) {
                            newWidth = finalSize;
                            newHeight = finalSize;
                        }

                        final String theImage = encodeToBase64(Bitmap.createScaledBitmap(croppedBitmap, newWidth, newHeight, false));

                        Utils.profileImage = theImage;

                        // As with the uncropped path, the upload service gets the image through
                        // Utils.profileImage, and the reply goes to
                        // uploadProfileImageResultReceiver.
                        Intent intent = new Intent(this, UploadProfileImageService.class);
                        intent.putExtra(Constants.RECEIVER, uploadProfileImageResultReceiver);
                        startService(intent);
                    } else {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Utils.croppedImageUri);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            int newWidth = width;
                            int newHeight = height;

                            int finalSize = 800;

                            // images are bigger than needed:
                            if (width > finalSize) {
                                newWidth = finalSize;
                                newHeight = finalSize;
                            }

                            final String theImage = encodeToBase64(Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false));

                            Utils.profileImage = theImage;

                            Intent intent = new Intent(this, UploadProfileImageService.class);
                            intent.putExtra(Constants.RECEIVER, uploadProfileImageResultReceiver);
                            startService(intent);
                        } catch (IOException e) {
                            // The dialog shown above is dismissed here, because no service will
                            // reply when loading the image fails.
                            dlg.dismiss();
                            e.printStackTrace();
                            Toast.makeText(this, "Could not upload the image.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    }

    //region ROTATE BITMAP
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
    //endregion

    //region ENCODE IMAGE TO BASE 64
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT breaks the
        // output into lines with newline characters.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = android.util.Base64.encodeToString(b, Base64.DEFAULT);

        return imageEncoded;
    }
    //endregion

    private File createImageFile() throws IOException {
        //Create an image file name:
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir points to this app's own pictures folder on external storage.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // The "file:" prefix is what lets onActivityResult turn this path into a URI with
        // Uri.parse.
        Utils.mCurrentPhotoPath = "file:" + image.getAbsolutePath();

        return image;
    }

    /**
     * Handles the upload reply: on success it starts a fresh fetch and leaves the dialog open for
     * GetProfileImageResultReceiver to dismiss; any other reply dismisses the dialog here.
     */
    class UploadProfileImageResultReceiver extends ResultReceiver {
        public UploadProfileImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            // The result is compared with the quotes included, as a JSON string literal, so "Image
            // Added" without the quotes does not count as success.
            if (result != null && result.equals("\"Image Added\"")) { //set the image
                Intent intent = new Intent(ProfileActivity.this, GetProfileImageService.class);
                intent.putExtra(Constants.RECEIVER, getProfileImageResultReceiver);
                startService(intent);
            } else {
                dlg.dismiss();
            }
        }
    }

    class GetProfileImageResultReceiver extends ResultReceiver {
        public GetProfileImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // dlg is null when this reply answers the fetch started in onCreate before any dialog
            // has been shown.
            if (dlg != null) {
                dlg.dismiss();
            }

            try {
                String result = resultData.getString("result");
                if (result != null && !result.equals("")) { //profile image set
                    // Removes the first and last double quote and then every backslash, turning a
                    // JSON string that holds escaped JSON into the object text:
                    // "{\"Payload\":{...}}" in quotes becomes {"Payload":{...}}.
                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    result = result.replace("\\", "");

                    JSONObject jsonResponse = new JSONObject(result);
                    JSONObject jsonPayload = jsonResponse.getJSONObject("Payload");

                    byte[] decodedString = Base64.decode(jsonPayload.getString("Image"), Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not an image, and the view
                    // is then left with no bitmap.
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView_profileImage.setImageBitmap(decodedByte);
                } else { //profile image not set
                    //prepare bitmap, crop the corners
                    Bitmap defaultProfileImage = BitmapFactory.decodeResource(getResources(), R.drawable.profile_image);
                    defaultProfileImage = getRoundedCornerBitmap(defaultProfileImage, 8);
                    imageView_profileImage.setImageBitmap(defaultProfileImage);
                }
            } catch (JSONException e) {
                // A malformed reply is only logged, and the view keeps whatever image it showed
                // before.
                e.printStackTrace();
            }
        }
    }

    class SendResetPasswordEmailResultReceiver extends ResultReceiver {
        public SendResetPasswordEmailResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The dialog comes from onForgotPasswordButtonClicked and is dismissed before the
            // reply is examined.
            dlg.dismiss();
            try {
                String result = resultData.getString("result");
                String email = resultData.getString("email");
                if (!result.equals("")) {
                    // The reply is unwrapped the same way as in GetProfileImageResultReceiver:
                    // outer quotes removed, then every backslash.
                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    result = result.replace("\\", "");

                    JSONObject jsonResponse = new JSONObject(result);
                    String message = jsonResponse.getString("Message");
                    // A Message containing "is sent" means success; any other message only
                    // dismisses the dialog, and the user stays on this screen.
                    if (message.contains("is sent")) { //email sent, go to the reset password activity
                        // Only the client id is cleared in Utils, and the stored keys are removed,
                        // except the push token and registration id, which logout also removes.
                        Utils.setClientId(null);
                        SharedPreferences sharedPreferences = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE); //private
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("clientId");
                        editor.remove("firstName");
                        editor.remove("lastName");
                        editor.remove("email");
                        editor.remove("mobile");
                        editor.remove("accountName");
                        editor.remove("accountId");
                        editor.remove("isAccountUser");
                        editor.apply();
                        Intent intent = new Intent(ProfileActivity.this, ResetPasswordActivity.class);
                        // The email is taken from the reply bundle, not from Utils, and is passed
                        // to ResetPasswordActivity; finish removes this screen from the back
                        // stack.
                        intent.putExtra("email", email);
                        startActivity(intent);
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current push token and registration id, with "0" as the username, to
     * RegisterPushNotificationClient; the reply goes to
     * UnregisterPushNotificationClientResultReceiver, which ends the logout.
     */
    private void unregisterPushNotificationClient() {
        Intent intent = new Intent(this, RegisterPushNotificationClient.class);
        intent.putExtra(Constants.RECEIVER, unregisterPushNotificationClientResultReceiver);
        intent.putExtra("token", Utils.getFCM_token());
        intent.putExtra("registrationId", Utils.getPushNotificationRegistrationId());
        intent.putExtra("username", "0");
        startService(intent);
    }

    @SuppressLint("ParcelCreator")
    class UnregisterPushNotificationClientResultReceiver extends ResultReceiver {
        public UnregisterPushNotificationClientResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Every reply, success or failure, completes the logout: the dialog is dismissed, the push
         * values are cleared, and the activity finishes with RESULT_OK.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null) {
                dlg.dismiss();
            }
            Utils.setFCM_token(null);
            Utils.setPushNotificationRegistrationId(null);

            Intent intent = new Intent();
            // RESULT_OK with an empty Intent signals the activity that started this screen that
            // the user logged out.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Turns the reply into a client token and opens the drop-in payment screen, whose result
     * returns with REQUEST_CODE_BRAINTREE_PAYMENT.
     */
    class GetBraintreeTokenResultReceiver extends ResultReceiver {
        public GetBraintreeTokenResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String token = resultData.getString("result");
            // A null or empty reply opens nothing and shows no message.
            if (token != null && !token.equals("")) {
                // Only the outer quotes are removed, and backslashes are kept, unlike the other
                // receivers: a reply of "abc" in quotes becomes abc.
                token = token.replaceFirst("\"", "");
                int lastIdx = token.lastIndexOf("\"");
                token = new StringBuilder(token).replace(lastIdx, lastIdx + 1, "").toString();

                DropInRequest dropInRequest = new DropInRequest()
                        .clientToken(token);
                // The payment screen is started from ProfileActivity.this because this code runs
                // inside the receiver, not the activity.
                startActivityForResult(dropInRequest.getIntent(ProfileActivity.this), REQUEST_CODE_BRAINTREE_PAYMENT);
            }
        }
    }
}
