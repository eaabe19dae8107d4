package com.cynerel.cadreo.core.model;

import android.os.Build;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every listed item (offer, nomination, agency, news). It holds no field, so Gson can
 * serialise each subclass on its own.
 */
public abstract class ItemDescription implements Parcelable
{
    /**
     * The item's date, yyyy-MM-dd'T'HH:mm:ss, read for its header and its order.
     */
    public abstract String getDate();

    public abstract Boolean isHeadline();

    // Relative age of the item, or its plain date when older than yesterday
    public String getHeaderText() {
        String headerText;

        if (isHeadline() == true) {
            headerText = "Nos suggestions";
        }
        else {
            headerText = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(getDate());

                long result = new Date().getTime() - date.getTime();
                int nbDays = (int) (result / (1000 * 60 * 60 * 24));
                int nbHours = (int) (result - (nbDays * (1000 * 60 * 60 * 24))) / (1000 * 60 * 60);
                int nbMinuts = (int) (result - (nbDays * (1000 * 60 * 60 * 24)) - (nbHours * (1000 * 60 * 60))) / (1000 * 60);

                if (nbDays == 0 && nbHours == 0 &&nbMinuts == 0) {
                    headerText = "il y a quelques instants";
                }
                else if (nbDays == 0 && nbHours == 0 ) {
                    headerText = "il y a " + nbMinuts + " minutes";
                }
                else if (nbDays == 0 && nbHours == 1) {
                    headerText = "il y a environ une heure";
                }
                else if (nbDays == 0) {
                    headerText = "il y a " + nbHours + " heures";
                }
                else if (nbDays == 1) {
                    headerText = "hier";
                }
                else {
                    headerText = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
                }
            }
            catch (Exception exception) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Crashlytics.logException(exception);
                }
                exception.printStackTrace();
            }
        }

        return headerText;
    }
}
