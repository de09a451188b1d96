package com.galsalin.passengerapp.imageCropper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture named by the "imageUri" extra to the largest square centred on it and shows
 * that square. The crop button leaves it in Utils.croppedImage and finishes with RESULT_OK; cancel,
 * or a picture that cannot be read, finishes with RESULT_CANCELED.
 */
public class CropActivity extends AppCompatActivity {
    ImageView imageView_crop;
    Button button_crop;
    Button button_cancelCrop;

    Bitmap croppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        imageView_crop = (ImageView) findViewById(R.id.imageView_crop);
        button_crop = (Button) findViewById(R.id.button_crop);
        button_cancelCrop = (Button) findViewById(R.id.button_cancelCrop);

        Bitmap bitmap = null;
        try {
            InputStream inputStream = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("imageUri")));
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // decodeStream gives null for data that is no picture.
        if (bitmap == null) {
            Toast.makeText(this, "Could not open the image.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        croppedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        imageView_crop.setImageBitmap(croppedBitmap);

        button_crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.croppedImage = croppedBitmap;
                setResult(RESULT_OK);
                finish();
            }
        });

        button_cancelCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
