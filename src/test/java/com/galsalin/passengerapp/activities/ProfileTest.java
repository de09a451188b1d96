/*
 * Drives ProfileActivity under Robolectric for a passenger who has logged in, and checks what it
 * shows, what it stores and what it starts. Each test opens the screen, lets Host.run finish
 * pending work, taps views by id, and then reads back text views, the stored credentials from
 * creds(), toasts, or the next started activity or service. Results between screens are passed by
 * hand: the test keeps the intent a screen asked a result for, then feeds the other screen's
 * result code and intent back with receiveResult. Utils holds the client id for the whole run, so
 * setup clears it before logging in.
 */
package com.galsalin.passengerapp.activities;

import static com.galsalin.passengerapp.activities.AccountTest.click;
import static com.galsalin.passengerapp.activities.AccountTest.creds;
import static com.galsalin.passengerapp.activities.AccountTest.logIn;
import static com.galsalin.passengerapp.activities.AccountTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.imageCropper.CropActivity;
import com.galsalin.passengerapp.services.RegisterPushNotificationClient;
import com.galsalin.passengerapp.services.UploadProfileImageService;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** The profile jobs, for a passenger who has logged in: show, edit, picture, verify account, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Address of the verified account made in setup; the tests compare it with the shown email and
     * pass it on to the password reset.
     */
    String email;

    /**
     * Clears any client id left over by an earlier test, then creates a fresh verified account and
     * logs in with it, so each test starts as a new passenger.
     */
    @Before
    public void loggedIn() throws JSONException {
        Utils.setClientId(null);
        email = AccountTest.verified();
        logIn(email, AccountTest.PASSWORD);
    }

    @Test
    public void drawerOpensTheProfileWhichEditsAndLogsOut() {
        // The device needs a location before MainActivity is built; Host.run then lets its startup
        // requests finish.
        StartTest.placeDevice(20.6767, -103.3475);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run();
        // A free-drive drop-off, which the logout's return clears.
        MainScreenTest.openSearch(main.get(), main.get().linearLayout_generalDropoffView).getView().findViewById(R.id.button_findAddressFreeDrive).performClick();
        // Drawer entry 0 must start ProfileActivity for result with request code 999; the returned
        // intent both starts the profile and is the key for handing its result back.
        ShadowActivity.IntentForResult opened = MainScreenTest.open(main.get(), 0, ProfileActivity.class, 999);
        // Stopping the main screen the way a device does when another screen covers it lets
        // restart and resume replay the real return path later on.
        main.pause().stop();
        ProfileActivity profile = open(ProfileActivity.class, opened.intent);
        Host.run();
        // The four fields are joined with spaces: the account's name Ana Lopez, the mobile kept in
        // Utils, then the account's email.
        assertEquals("Ana Lopez " + Utils.getMobile() + " " + email, profile.textView_profileFirstName.getText() + " "
                + profile.textView_profileLastName.getText() + " " + profile.textView_profilePhoneNumber.getText() + " "
                + profile.textView_profileEmail.getText());

        // The edit dialog is looked up by its fragment tag; only first name and mobile change, so
        // last name and email must stay as they were.
        click(profile, R.id.button_profileEdit);
        View edit = profile.getSupportFragmentManager().findFragmentByTag("edit_profile_dialog").getView();
        ((EditText) edit.findViewById(R.id.editText_editFirstName)).setText("Beatriz");
        ((EditText) edit.findViewById(R.id.editText_editMobile)).setText("+523399998888");
        click(edit, R.id.button_saveProfileData);
        assertEquals("Beatriz +523399998888", profile.textView_profileFirstName.getText() + " " + profile.textView_profilePhoneNumber.getText());
        // The save must reach the stored credentials too, not only the text views.
        assertEquals("Beatriz +523399998888", creds().getString("firstName", null) + " " + creds().getString("mobile", null));

        // Read before logout so the unregister request can be matched to this exact id.
        String registrationId = Utils.getPushNotificationRegistrationId();
        profile.findViewById(R.id.button_profileLogout).performClick();
        // peek leaves the intent queued; logout must start the push client with username "0" and
        // the saved registration id.
        Intent unregister = shadowOf(profile).peekNextStartedService();
        assertEquals(RegisterPushNotificationClient.class.getName(), unregister.getComponent().getClassName());
        assertEquals("0 " + registrationId, unregister.getStringExtra("username") + " " + unregister.getStringExtra("registrationId"));
        // Host.run completes the logout request; only after that must the profile have set
        // RESULT_OK and dropped the client id from both Utils and creds.
        Host.run();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertNull(Utils.getClientId());
        assertFalse(creds().contains("clientId"));

        // Restart, then the result, then resume, which is the order in which a device returns to
        // the main screen; the drawer must then list only the logged-out entries, and the drop-off
        // must be cleared.
        main.restart();
        shadowOf(main.get()).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        main.resume();
        assertEquals(Arrays.asList("Log in", "Contact us"), MainScreenTest.items(main.get()));
        assertEquals(main.get().getString(R.string.emptyDropoffAddress), MainScreenTest.text(main.get().textView_dropoffLocationAddress));
    }

    /**
     * NATIVE graphics makes Bitmap and Canvas draw real pixels, which the colour checks at the end
     * depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturePickedIsCroppedUploadedAndShown() throws IOException {
        ProfileActivity profile = open(ProfileActivity.class, null);
        Host.run();
        click(profile, R.id.imageView_profileImage);
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        // The first initial intent of the chooser is the camera intent, and its "output" extra is
        // the Uri the photo must be written to.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The camera app writes a 300x200 photo, green with red sides, where it was told to.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.RED);
        // The clip keeps the green fill to x 50..249, which leaves a 50-pixel red band on each
        // side.
        canvas.clipRect(50, 0, 250, 200);
        canvas.drawColor(Color.GREEN);
        try (OutputStream out = profile.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra("output"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, so the profile has to read the photo from the output Uri it
        // gave the camera.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropActivity cropper = open(CropActivity.class, crop.intent);
        click(cropper, R.id.button_crop);
        // The cropper's own result code is handed back to the profile; Host.run then lets the
        // upload and the display finish.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
        Host.run();

        Bitmap shown = ((BitmapDrawable) profile.imageView_profileImage.getDrawable()).getBitmap();
        // A 300x200 photo cropped to a square gives 200x200. Green at both corners (0,0) and
        // (199,199) shows the square came from the middle columns 50..249 and not from a red edge.
        assertEquals("200x200", shown.getWidth() + "x" + shown.getHeight());
        assertEquals(Color.GREEN, shown.getPixel(0, 0));
        assertEquals(Color.GREEN, shown.getPixel(199, 199));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromTheGalleryIsUploaded() throws IOException {
        ProfileActivity profile = open(ProfileActivity.class, null);
        Host.run();
        // The gallery answers with a content URI, not a file.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The shadow resolver serves these PNG bytes for the content URI, building a new stream
        // for each call.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // onActivityResult is called directly, with the same request code the profile uses for
        // picking a picture.
        profile.onActivityResult(profile.REQUEST_CODE_PROFILE_IMAGE, Activity.RESULT_OK, new Intent().setData(picked));

        Intent upload = shadowOf(profile).peekNextStartedService();
        assertNotNull(upload);
        assertEquals(UploadProfileImageService.class.getName(), upload.getComponent().getClassName());
    }

    @Test
    public void verifiesTheAccountAndResetsTheForgottenPassword() throws JSONException {
        ProfileActivity profile = open(ProfileActivity.class, null);
        Host.run();
        // This menu item opens the dialog tagged "VerifyAccount"; Host.run lets it appear before
        // the lookup.
        shadowOf(profile).clickMenuItem(R.id.action_edit_account);
        Host.run();
        View verify = profile.getSupportFragmentManager().findFragmentByTag("VerifyAccount").getView();
        // Cancelled before the answer comes, the dialog still tells it.
        ((EditText) verify.findViewById(R.id.editText_resetPasswordEmail)).setText(AccountTest.PASSWORD);
        verify.findViewById(R.id.button_submitVerifyAccount).performClick();
        click(verify, R.id.button_cancelVerifyAccount);
        assertEquals("Account is verified!", ShadowToast.getTextOfLatestToast());

        shadowOf(profile).clickMenuItem(R.id.action_edit_account);
        Host.run();
        verify = profile.getSupportFragmentManager().findFragmentByTag("VerifyAccount").getView();
        ((EditText) verify.findViewById(R.id.editText_resetPasswordEmail)).setText("wrong1");
        click(verify, R.id.button_submitVerifyAccount);
        assertEquals("Account is NOT verified!", ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.editText_resetPasswordEmail)).setText(AccountTest.PASSWORD);
        click(verify, R.id.button_submitVerifyAccount);
        assertEquals("Account is verified!", ShadowToast.getTextOfLatestToast());

        // Forgot password must finish the profile and log out; the activity it starts next is
        // handed to AccountTest to reset the password to "secret2".
        click(verify, R.id.button_forgotPassword);
        assertTrue(profile.isFinishing());
        assertNull(Utils.getClientId());
        AccountTest.resetPassword(shadowOf(profile).getNextStartedActivity(), email, "secret2");
    }
}
