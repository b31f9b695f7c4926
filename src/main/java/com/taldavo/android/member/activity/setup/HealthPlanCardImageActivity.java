/*
 * Shows a health plan card image passed as a base64 string extra. makeIntent stores the string,
 * and onCreate decodes it to bytes and then to a Bitmap for the ImageView.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.ImageView;

import com.taldavo.android.member.R;

/**
 * Shows the image of a health plan card.
 */
public class HealthPlanCardImageActivity extends AppCompatActivity {

    /**
     * Extra key shared by makeIntent and onCreate.
     */
    private static final String CARD_IMAGE = "cardImage";

    /**
     * Makes an intent to start this activity.
     *
     * @param cardImage the card image, base64 encoded.
     */
    public static Intent makeIntent(Context context, String cardImage) {
        Intent intent = new Intent(context, HealthPlanCardImageActivity.class);
        intent.putExtra(CARD_IMAGE, cardImage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_plan_card_image);
        // Base64.decode throws IllegalArgumentException on text that is not base64;
        // BitmapFactory.decodeByteArray returns null for bytes it cannot read as an image, and a
        // null bitmap leaves the view empty.
        final byte[] image = Base64.decode(getIntent().getStringExtra(CARD_IMAGE), Base64.DEFAULT);
        ((ImageView) findViewById(R.id.health_plan_card_image))
                .setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }
}
