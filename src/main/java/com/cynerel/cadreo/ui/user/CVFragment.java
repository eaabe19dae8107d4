/*
 * Shows the name of the user's stored CV and lets the user open it in another app or delete it.
 * onCreateView inflates the layout and caches the three views. onActivityCreated styles those
 * views, fills the name from the "Preferences" shared preferences and attaches both click
 * handlers, so it depends on onCreateView having run first. Viewing builds a FileProvider content
 * URI for files/cv/user_cv and starts ACTION_VIEW with the stored MIME type. Deleting asks for
 * confirmation, then clears the three user_cv_* keys, removes the file and asks MainActivity to
 * return home.
 */
package com.cynerel.cadreo.ui.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.ui.ACustomFragment;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.io.File;

public class CVFragment extends ACustomFragment
{
    /**
     * View references set by onCreateView and read by onActivityCreated and the click handlers;
     * they stay null until the layout is inflated.
     */
    View view = null;
    TextView cvName = null;
    Button cvView = null;
    Button cvDelete = null;

    /**
     * Puts a fixed key/value pair into the saved state before the superclass adds its own, so the
     * bundle always holds at least that entry; nothing in this class reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //This line should fix the bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it a second time.
        this.view = inflater.inflate(R.layout.cv_fragment, container, false);

        this.cvName = (TextView) this.view.findViewById(R.id.cv_name);
        this.cvView = (Button) this.view.findViewById(R.id.cv_view);
        this.cvDelete = (Button) this.view.findViewById(R.id.cv_delete);

        return this.view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Fills the title fields inherited from ACustomFragment; getActivity() is non-null here
        // because this callback runs while the fragment is attached.
        fragmentTitleColorIsGreen = true;
        fragmentTitle = getActivity().getResources().getString(R.string.cv_title);

        this.cvName.setTypeface(Utils.getFont(getActivity(),"HelveticaNeueLTStd-Lt.otf"));
        // OR-ing in SUBPIXEL_TEXT_FLAG keeps the view's existing paint flags and only adds
        // subpixel text positioning; the same pattern is used for both buttons below.
        this.cvName.setPaintFlags(this.cvName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // A missing user_cv_name gives an empty string, so the label is blank rather than null
        // when no CV is stored.
        this.cvName.setText(settings.getString("user_cv_name", ""));

        this.cvView.setTypeface(Utils.getFont(getActivity(),"HelveticaNeueLTStd-Lt.otf"));
        this.cvView.setPaintFlags(this.cvView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        this.cvView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click can arrive after the fragment is detached; getActivity() is then null
                // and the click is ignored.
                if( getActivity() != null )
                {
                    SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

                    try
                    {
                        File dir = new File(getActivity().getBaseContext().getFilesDir(), "cv");
                        File file = new File(dir, "user_cv");
                        // FileProvider maps the private file to a content URI under this
                        // authority; it throws IllegalArgumentException when the path is outside
                        // the provider's configured paths, which ends in the catch below.
                        Uri path = FileProvider.getUriForFile(getActivity(), "com.cynerel.cadreo.fileprovider", file);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Lets the receiving app read the content URI even though the file sits in
                        // app-private storage.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The MIME type comes from user_cv_type and is an empty string when that
                        // key is missing.
                        intent.setDataAndType(path, settings.getString("user_cv_type", ""));

                        // Throws ActivityNotFoundException when no installed app handles the
                        // intent; that exception is also caught below and shown as the error
                        // toast.
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        // The exception is reported to Crashlytics only on Froyo or later, while
                        // the stack trace and the toast run on every version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
                        {
                            Crashlytics.logException(e);
                        }

                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.cv_view_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        this.cvDelete.setTypeface(Utils.getFont(getActivity(),"HelveticaNeueLTStd-Lt.otf"));
        this.cvDelete.setPaintFlags(this.cvDelete.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        this.cvDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletion needs an explicit confirmation; the negative button only closes the
                // dialog.
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cv_delete_alert_title)
                    .setMessage(R.string.cv_delete_alert_message)
                    .setPositiveButton(R.string.cv_delete_alert_confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if( getActivity() != null )
                            {
                                SharedPreferences settings = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.remove("user_cv_id");
                                editor.remove("user_cv_name");
                                editor.remove("user_cv_type");
                                // commit() writes synchronously, so the three keys are already
                                // removed from storage before the file is touched and the screen
                                // is reset.
                                editor.commit();

                                // The same files/cv/user_cv path that the view button opens, so
                                // the delete targets the file that would be shown.
                                File dir = new File(getActivity().getBaseContext().getFilesDir(), "cv");
                                File file = new File(dir, "user_cv");
                                file.mkdirs();

                                if( file.exists() )
                                {
                                    file.delete();
                                }

                                // The cast assumes the host activity is MainActivity; any other
                                // host would throw ClassCastException here.
                                MainActivity mainActivity = (MainActivity) getActivity();

                                if( mainActivity != null )
                                {
                                    mainActivity.resetToHome();
                                }

                                dialog.cancel();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cv_delete_alert_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    }).show();
            }
        });
    }
}
