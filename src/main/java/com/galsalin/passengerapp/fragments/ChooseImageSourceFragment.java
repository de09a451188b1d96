/*
 * Shows a list of image sources and forwards the tapped position, with the stored request code, to
 * ProfileActivity.dispatchTakePictureIntent. The activity and the request code are set through
 * setters before the dialog is shown.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.ProfileActivity;

public class ChooseImageSourceFragment extends DialogFragment {


    ProfileActivity mActivity;
    /**
     * Stays -1 until setRequestCode is called and is passed on unchanged.
     */
    int requestCode = -1;

    public void setmActivity(ProfileActivity mActivity) {
        this.mActivity = mActivity;
    }

    public void setRequestCode(int aReqCode) {
        requestCode = aReqCode;
    }

    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {

    /* Use the Builder class for convenient dialog construction*/

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Image Source")
                .setItems(R.array.image_source_array, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without an activity set, taps close the dialog and do nothing else.
                        if(mActivity != null){
                            // whichButton is the position in R.array.image_source_array, so 0
                            // means its first entry.
                            mActivity.dispatchTakePictureIntent(whichButton, requestCode);
                        }
                    }

                });

    /* Create the AlertDialog object and return it */

        return builder.create();

    }

}
