package com.jalvotra.hotel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The invoice screen opened after an authorised payment: it shows the booking code and the
 * transaction status that the payment screen saved.
 */
public class InvoiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedpreferences = getSharedPreferences("BookingSetting", Context.MODE_PRIVATE);

        TextView txtinvoice = new TextView(this);
        txtinvoice.setText(sharedpreferences.getString("kode_booking", "") + "\n"
                + sharedpreferences.getString("status_transaksi", ""));
        setContentView(txtinvoice);
    }
}
