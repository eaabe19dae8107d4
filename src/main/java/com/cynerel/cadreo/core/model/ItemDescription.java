package com.cynerel.cadreo.core.model;

import android.os.Parcelable;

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
}
