/*
 * Builds a progress dialog entirely in code, without a layout file: a vertical, centred column
 * with the given image resource above the message in white, on a window with no title bar and a
 * transparent background.
 */
package com.jalvotra.hotel.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A progress dialog with no title and a transparent background: an image above a message.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context, String message, int resourceIdOfImage) {
        super(context);
        // The no-title feature has to be requested before setContentView at the end, because
        // Android throws if a window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView image = new ImageView(context);
        image.setImageResource(resourceIdOfImage);
        layout.addView(image);

        TextView text = new TextView(context);
        text.setText(message);
        // The text is white because the transparent window background gives it no backdrop of its
        // own.
        text.setTextColor(Color.WHITE);
        layout.addView(text);

        setContentView(layout);
    }
}
