/*
 * Feeds a list view with saved alert descriptions and lets each row open an alert fragment. The
 * constructor fills items once, from a cache chosen by whether a user description is stored. On
 * Honeycomb and later that cache is a shared-preferences string set of JSON texts; on older
 * systems it is the alert lists held by the application object. getView then binds each item's
 * name and period to a recycled row and wires its button to push an AlertFragment carrying that
 * item.
 */
package com.cynerel.cadreo.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.application.CadreoApplication;
import com.cynerel.cadreo.core.model.AlertDescription;
import com.cynerel.cadreo.ui.ACustomActivity;
import com.cynerel.cadreo.ui.alert.AlertFragment;
import com.cynerel.cadreo.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertsAdapter extends BaseAdapter
{
    private ACustomActivity activity;
    private Context         context;
    /**
     * Public list read by getCount, getItem and getView; a caller that changes it must call
     * notifyDataSetChanged for the list to redraw.
     */
    public ArrayList<AlertDescription> items = new ArrayList<AlertDescription>();

    @SuppressLint("NewApi")
    public AlertsAdapter(Context c)
    {
        this.context = c;
        // The context must be an ACustomActivity or this cast throws; both the preferences lookup
        // and the fragment transaction in getView go through it.
        this.activity = (ACustomActivity)c;

        // getStringSet only exists from API 11, hence this branch and the NewApi suppression.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // get from cache
            SharedPreferences settings = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            Set<String> alerts;

            // if user logged take his alerts, else token alerts
            if(settings.getString("user_description", null) != null)
            {
                // If no set is stored the result is null and items stays empty; a string set has
                // no defined order, so rows appear in whatever order it iterates.
                alerts = settings.getStringSet("user_alerts", null);
            }
            else
            {
                alerts = settings.getStringSet("token_alerts", null);
            }

            if(alerts != null)
            {
                for(String currentAlert : alerts)
                {
                    AlertDescription alert = new AlertDescription();
                    try
                    {
                        // A string that fails to parse is logged and skipped, so the list simply
                        // shows one row fewer.
                        alert.initWithJSONObject(new JSONObject(currentAlert));
                        this.items.add(alert);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            CadreoApplication application = (CadreoApplication)this.activity.getApplication();

            // Same login test as the newer branch: a stored user_description means the user alerts
            // are shown.
            boolean logged = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("user_description", null) != null;

            // get from cache
            if(logged)
            {
                for(AlertDescription alert : application.userAlerts)
                {
                    this.items.add(alert);
                }
            }
            else if(application.tokenAlerts.size() > 0)
            {
                for(AlertDescription alert : application.tokenAlerts)
                {
                    this.items.add(alert);
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    // BaseAdapter

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public AlertDescription getItem(final int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        View rowView = convertView;
        // Only new rows are inflated and given fonts; recycled rows reuse the holder kept in their
        // tag, so that setup runs once per view.
        if (rowView == null)
        {
            rowView = LayoutInflater.from(this.context).inflate(R.layout.alerts_row, parent, false);
            holder = new ViewHolder();

            holder.text = (TextView)rowView.findViewById(R.id.text);

            holder.text.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            holder.frequency = (TextView)rowView.findViewById(R.id.frequency);

            holder.frequency.setTypeface(Utils.getFont(this.context, "HelveticaNeueLTStd-Lt.otf"));
            holder.frequency.setPaintFlags(holder.frequency.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            holder.button = (ImageButton)rowView.findViewById(R.id.button);

            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)rowView.getTag();
        }

        final AlertDescription alert = this.getItem(position);

        holder.text.setText(alert.name);

        // period: 1 = daily, 2 = weekly, 3 = monthly
        switch (alert.period)
        {
            case 1:
                holder.frequency.setText(R.string.alerts_frequency_daily);
                break;
            case 2:
                holder.frequency.setText(R.string.alerts_frequency_weekly);
                break;
            case 3:
                holder.frequency.setText(R.string.alerts_frequency_monthly);
                break;
            default:
                // Any other period, such as 0 or 4, clears the label so a recycled row does not
                // keep the previous item's frequency.
                holder.frequency.setText("");
                break;
        }

        holder.button.setOnClickListener(null);
        // The listener captures this bind's position and rereads the item on click, so a recycled
        // button opens the alert it currently shows.
        holder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDescription alert = getItem(position);
                AlertFragment fragment = new AlertFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("alert", alert);
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = AlertsAdapter.this.activity.getSupportFragmentManager();
                // add puts the fragment over the list in content_frame, and addToBackStack lets
                // Back remove it and return to the list.
                fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
            }
        });

        return rowView;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    // ViewHolder

    static class ViewHolder
    {
        /**
         * Filled once when the row is inflated and reused on every later bind.
         */
        public TextView text       = null;
        public TextView frequency  = null;
        public ImageButton button  = null;
    }
}
