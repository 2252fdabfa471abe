/*
 * Shows lesson episodes from a remote XML feed in a three-tab pager, checks the stored login
 * against a protected file, and downloads or opens the chosen episode. On create, xmlparse loads
 * the feed and splits its items among three list adapters, while Login posts to a protected URL
 * with the saved credentials; Login's result sets the flags that decide whether an item tap shows
 * a login dialog or starts a download. A tap on an item not yet in the System/Has/data folder on
 * external storage starts DownloadMyFile for a PDF or DownloadMyFileMusic for an MP3; a file
 * already there opens in MusicPlayerActivity or a PDF viewer. The tap handler writes listurl,
 * last, f, currentPosition, progressbar and imred, and the tasks read them, so only one download
 * is tracked at a time and a tap on another item cancels a running one. A finished download
 * reloads the folder listing and turns the row icon into a delete button.
 */
package com.app.melnyks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds the whole screen; the inner tasks and listeners are non-static, so they read and write
 * this activity's fields directly rather than passing state around.
 */
public class EpisodeActivity extends Activity {

    ListView lv;
    TextView tvtitledetail, tvsubtitledetail;
    Button btnback;
    Context context;
    CustomAdaptor adaptor;
    Model modelobj;
    String localSdcardPath, encodedurl;
    URL url;
    URL url1;
    /**
     * Credentials sent by Login and both download tasks, loaded from the logindata preferences in
     * onCreate and in each download's onPreExecute, or replaced by the login dialog's input.
     */
    String name, password;
    /**
     * Running PDF task (exe) and MP3 task (exe1), kept so the back button, onDestroy or a tap on
     * another item can cancel them.
     */
    DownloadMyFile exe;
    DownloadMyFileMusic exe1;
    SharedPreferences pref;
    Intent intent;
    /**
     * List position of the row being downloaded, handed to the adapter's inDownling and
     * inDownloded so that row shows its progress state.
     */
    int currentPosition;
    int flag = 0;

    /**
     * Full parsed item list, set from EpisodeHandler in xmlparse.onPostExecute; the three tabs
     * show sublists of it.
     */
    public static ArrayList<Model> arlistitemtitle;

    /**
     * Set true only after Login gets status 200; while true, a tap on an item that is not yet
     * downloaded starts a download.
     */
    boolean IN_ITEM_LOGINFLAG = false;
    /**
     * Set true when Login gets any other status; while true, a tap on an item that is not yet
     * downloaded shows the login dialog instead.
     */
    boolean IN_LOGIN_FAILED_ALERTFLAG = false;
    /**
     * True from the start of a download until its onPostExecute, telling the tap handler and the
     * back button that there is a task to cancel.
     */
    boolean IN_DOWNLOAD_FLAG = false;

    AlertDialog alert;

    ArrayList<String> pdfarray;
    String internalAppFileDir;
    /**
     * f is the target file of the current download and is deleted when that download is cancelled.
     */
    File f, tempFile;

    /**
     * Row views of the item being downloaded, picked up on the tap and updated by the tasks when
     * they finish.
     */
    static ProgressBar progressbar, progresslogin;
    /**
     * listurl is the URL of the item being handled; the empty string marks that nothing is
     * pending, and Login and both download tasks read it. last is the file-name part of that URL
     * and is used to build the saved file names.
     */
    static String listurl, lessontitle, last;
    ImageView imred;
    /**
     * Names of the files in the download folder, re-read on every tap and after every download;
     * the tap handler uses it to tell whether an item is already downloaded.
     */
    ArrayList<String> internalFileArray;
    HttpURLConnection connection;
    StringBuilder stringBuilder;
    BufferedInputStream content;
    InputStream stream;
    static ByteArrayOutputStream buffer;
    ProgressDialog pd;

    /**
     * True when Login was started from the dialog with non-empty fields, so that a failed login
     * shows a toast; cleared on success.
     */
    public static boolean FLAG_DIALOG_LOGIN = false;
    public static boolean FLAG_LOGIN_CORRECT;
    StringBuffer sb;
	ProgressDialog mProgressDialog;
    /**
     * Delete-button handler: the view's tag holds a file name set by setImageResource, and that
     * file is removed from the download folder.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                Log.d("TAG", "ONCLICK");
                Log.d("TAG", "Path = " + v.getTag());

                if (v.getTag() != null) {
                    // The tag is a bare file name, so it is resolved against the same folder that
                    // the downloads write to.
                    File f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/" + v.getTag());

                    f.delete();
                    // Every tab is redrawn, since the removed file may belong to any page's list;
                    // any exception is swallowed and no toast is shown.
                    for (final CustomAdaptor adaptor : mCustomAdaptorList) {
                        if (adaptor != null) {
                            adaptor.notifyDataSetChanged();
                        }
                    }
                    Toast.makeText(EpisodeActivity.this, "File removed", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        }
    };
    ViewPager mViewPager;
    /**
     * Tab header views in the order tab1, tab2, tab3, so that an index here matches the pager page
     * of the same number.
     */
    List<View> mTabs = new ArrayList<View>();
    /**
     * Maps the clicked tab's id to page 0, 1 or 2, then marks only that tab as selected.
     */
    View.OnClickListener mTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tab1) {
                mViewPager.setCurrentItem(0);
            } else if (v.getId() == R.id.tab2) {
                mViewPager.setCurrentItem(1);
            }
            if (v.getId() == R.id.tab3) {
                mViewPager.setCurrentItem(2);
            }
            for (final View tab : mTabs) {
                tab.setSelected(tab.getId() == v.getId());
            }

        }

    };

    /**
     * Order of setup: tabs and pager, back button, feed parse, saved credentials, the probe URL
     * and Login, and finally the folder listing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.episodelist);

        mTabs.add(findViewById(R.id.tab1));
        mTabs.add(findViewById(R.id.tab2));
        mTabs.add(findViewById(R.id.tab3));

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter creates pages lazily and records each page's list adapter in
        // mCustomAdaptorList as it does.
        mViewPager.setAdapter(new CustomPagerAdapter(this));
        mTabs.get(0).setSelected(true);
        mViewPager.setCurrentItem(0);
        // With three pages, a limit of 5 keeps every page alive once it has been created instead
        // of destroying it when swiping away.
        mViewPager.setOffscreenPageLimit(5);
        for (final View view : mTabs) {
            view.setOnClickListener(mTabClickListener);
        }

        lv = (ListView) findViewById(R.id.episodelist_listview);
        tvtitledetail = (TextView) findViewById(R.id.episodelist_tv_detail);
        tvsubtitledetail = (TextView) findViewById(R.id.episodelist_tv_subdetail);

        btnback = (Button) findViewById(R.id.episodelist_btn_Feeds);

        context = this.getApplicationContext();

        // Back button: cancels and deletes an unfinished download, clears the stored login,
        // returns to SplashScreen and finishes this activity.
        btnback.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v1) {

                if (IN_DOWNLOAD_FLAG) {
                    progressbar.setVisibility(View.GONE);
                    imred.setImageResource(R.drawable.grey);
                    // Which task is running is inferred from listurl's extension, because listurl
                    // still holds the URL of the item being downloaded.
                    if (listurl.endsWith(".mp3")) {
                        if (exe1 != null && exe1.getStatus() != AsyncTask.Status.FINISHED) {
                            exe1.cancel(true);
                            exe1 = null;
                            f.delete();
                        }
                    }
                    if (listurl.endsWith(".pdf")) {
                        if (exe != null && exe.getStatus() != AsyncTask.Status.FINISHED) {
                            exe.cancel(true);
                            exe = null;
                            f.delete();
                        }
                    }
                }
                // Blanks the saved username and password and sets connected to false, so the next
                // session starts logged out.
                pref = getSharedPreferences("logindata", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Storing Name in Preferences
                editor.putString("username", "");
                // Storing password in Preferences
                editor.putString("password", "");
                // Storing logged in flag in Preferences
                editor.putBoolean("connected", false);
                // Save the changes in SharedPreferences
                editor.commit();
                Intent mainIntent = new Intent(EpisodeActivity.this, SplashScreen.class);
                EpisodeActivity.this.startActivity(mainIntent);
                EpisodeActivity.this.finish();

            }
        });
        // Feed parsing runs off the UI thread; its result is spread over the tabs in
        // xmlparse.onPostExecute.
        new xmlparse().execute("http://lessons.example/amember/audio/premium.xml");

        pref = getSharedPreferences("logindata", MODE_PRIVATE);
        name = pref.getString("username", "");
        password = pref.getString("password", "");

        Log.e("nmpass", name);
        // Login needs a URL to probe with the saved credentials, so a protected MP3 is used here;
        // Login resets listurl to empty afterwards.
        listurl = "http://www.lessons.example/amember/premium_audio/L1.mp3";
        // Runs alongside the feed parse, and its result decides how later taps behave through the
        // IN_ flags.
        new Login().execute();
        // Makes sure the download folder exists before listing it.
        File f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/");
        if (!f.exists()) {
            f.mkdirs();

        }
        String[] internalFiles = f.list();
        // File.list returns null when the folder can't be read, so an empty list is used instead.
        internalFileArray = internalFiles != null ? new ArrayList<String>(Arrays.asList(internalFiles)) : new ArrayList<String>();

    }

    /**
     * Returns true whenever the system reports an active network, without checking whether that
     * network is actually connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;

        } else
            return true;
    }

    /**
     * Cancels any unfinished download and deletes its partial file before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (exe != null && exe.getStatus() != AsyncTask.Status.FINISHED) {
            exe.cancel(true);
            f.delete();
        }
        if (exe1 != null && exe1.getStatus() != AsyncTask.Status.FINISHED) {
            exe1.cancel(true);
            f.delete();
        }
        super.onDestroy();
    }

    /**
     * Redraws every list when the activity comes back, so rows reflect changes made while it was
     * in the background.
     */
    @Override
    protected void onResume() {
        for (final CustomAdaptor adaptor : mCustomAdaptorList) {
            if (adaptor != null) {
                adaptor.notifyDataSetChanged();
            }
        }
        if (adaptor != null) {
            adaptor.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * One list adapter per page index, filled by instantiateItem; an entry stays null until its
     * page is created, hence the null checks wherever it is used.
     */
    CustomAdaptor[] mCustomAdaptorList = new CustomAdaptor[3];

    /**
     * Builds each page in code as a LinearLayout holding a ListView with its own CustomAdaptor,
     * which starts out empty.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LinearLayout ll = new LinearLayout(EpisodeActivity.this);
            ListView lv = new ListView(EpisodeActivity.this);
            CustomAdaptor customAdaptor;
            lv.setAdapter(customAdaptor = new CustomAdaptor(EpisodeActivity.this, new ArrayList<Model>(),
                    new ArrayList<String>()));
            // Each list gets a listener bound to its own adapter, so download state is written to
            // the rows of the tab that was tapped.
            lv.setOnItemClickListener(new CustomItemClickListener(customAdaptor));
            ll.addView(lv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            collection.addView(ll);
            // Records the adapter for xmlparse to fill; if a page is created again, the new
            // adapter replaces the old entry.
            mCustomAdaptorList[position] = customAdaptor;
            return ll;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes only the view; the adapter entry in mCustomAdaptorList is kept.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching mTabs and the size of mCustomAdaptorList.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a plain identity check
            // is enough.
            return view == object;
        }

    }

    /**
     * Loads the feed in the background through EpisodeHandler, then shows the channel text and
     * splits the items over the three tabs.
     */
    private class xmlparse extends AsyncTask<String, Void, Boolean> {
        EpisodeHandler pr;

        @Override
        protected void onPreExecute() {

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 3000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // Shown on the UI thread before the background work starts and dismissed in
            // onPostExecute on either outcome.
            pd = ProgressDialog.show(EpisodeActivity.this, "Please wait", "Loading...");

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // parseXML reports success; its results come back through the static EpisodeHandler
            // fields objitem and arritemtitle, which are read on the UI thread.
            pr = new EpisodeHandler();
            return pr.parseXML(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pd.dismiss();
            if (result) {

                int index = 0;
                tvtitledetail.setText(EpisodeHandler.objitem.gettchaneltitle());
                tvsubtitledetail.setText(EpisodeHandler.objitem.getchaneldesc());

                arlistitemtitle = EpisodeHandler.arritemtitle;

                // Scans backward for the last title containing "068"; tab 0 gets items 0 to i and
                // the next tab starts at i+1. With 200 items and a match at position 67, tab 0
                // gets 0 to 67 and index becomes 68. If nothing matches, index stays 0.
                for (int i = arlistitemtitle.size() - 1; i >= 0; i--) {

                    if (arlistitemtitle.get(i).getitemtitle().contains("068")) {
                        index = i + 1;
                        if (mCustomAdaptorList[0] != null) {
                            mCustomAdaptorList[0].setAritemtitle(arlistitemtitle.subList(0, i + 1));
                        }
                        break;
                    }
                }
                // Same backward scan for "157": tab 1 gets the items from index to i. Continuing
                // the example, a match at 156 gives tab 1 the items 68 to 156 and sets index to
                // 157; with no match, tab 1 is left unset and index is unchanged.
                for (int i = arlistitemtitle.size() - 1; i >= 0; i--) {

                    if (arlistitemtitle.get(i).getitemtitle().contains("157")) {
                        if (mCustomAdaptorList[1] != null) {
                            mCustomAdaptorList[1].setAritemtitle(arlistitemtitle.subList(index, i + 1));
                        }
                        index = i + 1;
                        break;
                    }
                }

                // The last tab takes everything from index to the end, which is 157 to 199 in the
                // example. The sublists are views backed by arlistitemtitle.
                if (mCustomAdaptorList[2] != null) {
                    mCustomAdaptorList[2].setAritemtitle(arlistitemtitle.subList(index, arlistitemtitle.size()));
                }

                // Gives each adapter the folder listing so that its rows can show which items are
                // already downloaded.
                for (final CustomAdaptor adaptor : mCustomAdaptorList) {
                    if (adaptor != null) {
                        adaptor.setFilelist(internalFileArray);
                        adaptor.notifyDataSetChanged();
                    }
                }
            } else {

                // Any parse failure is reported as a missing connection.
                Toast.makeText(EpisodeActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();

            }

            super.onPostExecute(result);
        }

    }

    /**
     * Handles a tap on an episode row: opens a downloaded file, asks for login, or starts a
     * download, depending on the file listing and the login flags.
     */
    class CustomItemClickListener implements AdapterView.OnItemClickListener {

        CustomAdaptor mCustomAdaptor;

        public CustomItemClickListener(CustomAdaptor customAdaptor) {
            mCustomAdaptor = customAdaptor;

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Re-lists the folder so the downloaded check uses the files as they are now.
            File internalFile = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/");
            if (!internalFile.exists()) {
                internalFile.mkdirs();

            }
            String[] internalFiles = internalFile.list();
            internalFileArray = internalFiles != null ? new ArrayList<String>(Arrays.asList(internalFiles)) : new ArrayList<String>();

            Model modelitemurl = (Model) mCustomAdaptor.getItem(position);
            // A tap on the item whose URL is already pending does nothing, so a row that is
            // downloading is not restarted.
            if (listurl.equals(modelitemurl.itemenclouserurl)) {
            } else {

                Log.e("Hello", "Hello");
                // A tap on a different item while a download runs cancels it, clears the old row's
                // state at currentPosition and deletes its partial file.
                if (IN_DOWNLOAD_FLAG) {

                    progressbar.setVisibility(View.GONE);
                    setImageResource(imred, R.drawable.grey, null);
                    if (listurl.endsWith(".mp3")) {
                        if (exe1 != null && exe1.getStatus() != AsyncTask.Status.FINISHED) {
                            mCustomAdaptor.inDownling(currentPosition, false);
                            mCustomAdaptor.inDownloded(currentPosition, false);
                            exe1.cancel(true);
                            exe1 = null;
                            f.delete();
                        }
                    }
                    if (listurl.endsWith(".pdf")) {
                        if (exe != null && exe.getStatus() != AsyncTask.Status.FINISHED) {
                            mCustomAdaptor.inDownling(currentPosition, false);
                            mCustomAdaptor.inDownloded(currentPosition, false);
                            exe.cancel(true);
                            exe = null;
                            f.delete();
                        }
                    }

                }

                // The tapped item becomes the current one, and later tasks read its URL, title and
                // position from these fields.
                modelobj = (Model) parent.getItemAtPosition(position);
                currentPosition = position;

                listurl = modelobj.getitemenclouserurl();
                String urlname = modelobj.getitemenclouserurl();

                lessontitle = modelobj.getitemtitle();

                Uri u = Uri.parse(listurl);
                // The file-name part of the URL; for a URL ending in L1.mp3, last is "L1.mp3".
                last = u.getLastPathSegment().toString();

                // Two naming schemes are checked: MP3s are saved under last alone, and PDFs under
                // the title followed by last. For example, title "Lesson 5" and last "L5.pdf" give
                // the name "Lesson 5L5.pdf".
                if (internalFileArray.contains(urlname.substring(urlname.lastIndexOf('/') + 1,
                        urlname.length()))
                        || internalFileArray.contains(modelobj.getitemtitle() + last)) {

                    if (listurl.endsWith(".mp3")) {

                        Intent i = new Intent();
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i = new Intent(EpisodeActivity.this, MusicPlayerActivity.class);

                        // The player receives only the title and works out the file from that.
                        i.putExtra("Title", modelobj.getitemtitle());
                        EpisodeActivity.this.startActivity(i);

                    } else if (listurl.endsWith(".pdf")) {

                        // Rebuilds the same name that the PDF download used, so the viewer opens
                        // the saved copy.
                        File filepath = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/"
                                + lessontitle + last);

                        Uri uri = Uri.fromFile(filepath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setDataAndType(uri, "application/pdf");
                        // With no app able to view a PDF, an alert is shown instead of crashing.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EpisodeActivity.this);
                            builder.setMessage("No application found to view PDF file");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    }
                    // Clears the pending URL so the same item can be tapped again; the login
                    // checks below skip it because its file exists.
                    listurl = "";

                }
                // After a failed login, an item that is not downloaded opens the login dialog
                // instead of starting a download.
                if (IN_LOGIN_FAILED_ALERTFLAG) {

                    if (!internalFileArray.contains(urlname.substring(urlname.lastIndexOf('/') + 1,
                            urlname.length()))
                            && !internalFileArray.contains(modelobj.getitemtitle() + last)) {
                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.alertlayout, null, false);
                        final EditText etname = (EditText) layout.findViewById(R.id.alert_et_name);
                        final EditText etpassword = (EditText) layout.findViewById(R.id.alert_et_password);

                        AlertDialog.Builder builder = new AlertDialog.Builder(EpisodeActivity.this);
                        builder.setMessage("Please enter login details");
                        builder.setView(layout);
                        // Empty fields show a toast but still start Login; only the non-empty
                        // branch sets FLAG_DIALOG_LOGIN, which lets a failed Login report a wrong
                        // username or password. Login posts to listurl, which now holds the tapped
                        // item's URL.
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                name = etname.getText().toString().trim();
                                password = etpassword.getText().toString().trim();
                                if (name.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {

                                    Toast.makeText(EpisodeActivity.this,
                                            "Please enter username and password", Toast.LENGTH_SHORT).show();
                                    new Login().execute();
                                } else {

                                    FLAG_DIALOG_LOGIN = true;
                                    new Login().execute();
                                }
                            }
                        });

                        // Clears the pending URL so that tapping the same item again is not
                        // ignored by the equality check above.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                listurl = "";
                            }
                        });
                        alert = builder.create();
                        alert.show();
                    }
                }
                // After a successful login, an item that is not downloaded is downloaded.
                if (IN_ITEM_LOGINFLAG) {
                    if (!internalFileArray.contains(urlname.substring(urlname.lastIndexOf('/') + 1,
                            urlname.length()))
                            && !internalFileArray.contains(modelobj.getitemtitle() + last)) {
                        // Takes this row's progress bar and arrow icon so the tasks can update
                        // them when they finish.
                        progressbar = (ProgressBar) view.findViewById(R.id.episodelistrow_progress);
                        progressbar.setVisibility(View.VISIBLE);
                        imred = (ImageView) view.findViewById(R.id.episodelistrow_im_arrow);
                        setImageResource(imred, R.drawable.red, null);

                        // When the folder already exists, f becomes the PDF target, which is
                        // lessontitle followed by last.
                        f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/");

                        if (!f.exists()) {
                            f.mkdirs();

                        } else {

                            f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/" + lessontitle
                                    + last);

                        }

                        // Without an active network, no task is started and the row keeps its
                        // progress bar and red icon.
                        if (isNetworkConnected()) {

                            if (listurl.endsWith(".pdf")) {

                                // The task receives the tapped list's adapter so that it updates
                                // the right tab's row.
                                exe = new DownloadMyFile(mCustomAdaptor);
                                IN_DOWNLOAD_FLAG = true;

                                exe.execute(f);

                            } else if (listurl.endsWith(".mp3")) {
                                // MP3s are saved under last alone, matching the first downloaded
                                // check and the path given to the delete button.
                                f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/" + last);
                                exe1 = new DownloadMyFileMusic(mCustomAdaptor);
                                IN_DOWNLOAD_FLAG = true;

                                exe1.execute(f);

                            }
                        } else {
                            Toast.makeText(EpisodeActivity.this, "Internet connection is not available.",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            }
        }
    }

    /**
     * Sets a row icon; only ic_delete turns it into a delete button carrying the file name as its
     * tag, and every other icon removes the listener and makes the view not clickable.
     */
    public void setImageResource(ImageView imview, int resource, String path) {

        imview.setImageResource(resource);
        if (resource == R.drawable.ic_delete) {
            Log.d("TAG", "Set path = " + path);
            imview.setOnClickListener(onClickListener);
            if (path != null) {
                imview.setTag(path);
            }
        } else {
            imview.setOnClickListener(null);
            imview.setClickable(false);

        }
    }

    /**
     * Checks the credentials by posting to listurl with username and password credentials scoped
     * to its host; only status 200 counts as success.
     */
    class Login extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays 0 if the request throws, so onPostExecute treats any exception as a failed login.
         */
        int status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                // Credentials apply to listurl's host on any port.
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(Uri.parse(listurl).getHost(), AuthScope.ANY_PORT),
                        new UsernamePasswordCredentials(name, password));

                HttpPost httppost = new HttpPost(listurl);

                System.out.println("executing request " + httppost.getRequestLine());
                HttpResponse response = httpclient.execute(httppost);

                status = response.getStatusLine().getStatusCode();
                Log.e("status", "" + status);
                // Shuts down the client's connection manager once the status has been read.
                httpclient.getConnectionManager().shutdown();

            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();

                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The outcome depends on status, not on the returned result, so a network error and a
            // rejected login are handled alike.
            if (status != 200) {
                // On failure, later taps show the login dialog; listurl is cleared so the next tap
                // is not ignored.
                IN_LOGIN_FAILED_ALERTFLAG = true;
                FLAG_LOGIN_CORRECT = false;
                listurl = "";
                if (FLAG_DIALOG_LOGIN) {
                    Toast.makeText(EpisodeActivity.this, "Incorrect username or password", Toast.LENGTH_SHORT)
                            .show();
                }

            } else {
                // On success, the credentials are saved with connected set to true, and downloads
                // are enabled for later taps.
                pref = getSharedPreferences("logindata", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Storing Name in Preferences
                editor.putString("username", name);
                // Storing password in Preferences
                editor.putString("password", password);
                // Storing logged in flag in Preferences
                editor.putBoolean("connected", true);
                // Save the changes in SharedPreferences
                editor.commit();
                listurl = "";
                Log.e("alertflag", "" + IN_LOGIN_FAILED_ALERTFLAG);
                IN_ITEM_LOGINFLAG = true;
                IN_LOGIN_FAILED_ALERTFLAG = false;
                FLAG_DIALOG_LOGIN = false;
                FLAG_LOGIN_CORRECT = true;
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Downloads the PDF at listurl into the given file using the stored credentials; it returns
     * the file on success and null otherwise.
     */
    class DownloadMyFile extends AsyncTask<File, Void, File> {

        CustomAdaptor mCustomAdaptor;

        public DownloadMyFile(CustomAdaptor customAdaptor) {
            mCustomAdaptor = customAdaptor;
        }

        @Override
        protected void onPreExecute() {
            // Re-reads the credentials from preferences, where Login stored them on success.
            pref = getSharedPreferences("logindata", MODE_PRIVATE);
            name = pref.getString("username", "");
            password = pref.getString("password", "");
            mCustomAdaptor.inDownling(currentPosition, true);

            Log.e("nmpass", name);

            super.onPreExecute();
        }

        @SuppressWarnings("resource")
        @Override
        protected File doInBackground(File... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                // Installs a process-wide Authenticator that answers only for listurl's host;
                // other hosts get null and therefore no credentials.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (!getRequestingHost().equalsIgnoreCase(Uri.parse(listurl).getHost())) {
                            return null;
                        }
                        return new PasswordAuthentication(name, password.toCharArray());
                    }
                });
                URL url = new URL(listurl);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // A non-200 reply returns before the output file is opened, so no file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                input = connection.getInputStream();
                output = new FileOutputStream(params[0]);

                // Copies in 4096-byte chunks and checks for cancellation on each chunk, so
                // cancel(true) from the back button or a tap stops the copy.
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                params[0].delete();
                return null;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return params[0];
        }

        /**
         * AsyncTask skips this method after cancel, so a cancelled row is reset by whoever
         * cancelled it.
         */
        @Override
        protected void onPostExecute(File result) {
            progressbar.setVisibility(View.GONE);

            // The row's state is updated on success and on failure alike.
            mCustomAdaptor.inDownloded(currentPosition, true);
            mCustomAdaptor.inDownling(currentPosition, false);

            listurl = "";

            // A null result or a missing file counts as failure, and the toast reports every
            // failure as a lost connection.
            if (result == null || !result.exists()) {

                Toast.makeText(EpisodeActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                setImageResource(imred, R.drawable.grey, null);

            } else {
                Toast.makeText(EpisodeActivity.this, "Download complete", Toast.LENGTH_SHORT).show();
                // The delete button's tag is the saved file name, which onClickListener resolves
                // against the download folder.
                setImageResource(imred, R.drawable.ic_delete, result.getName());

            }

            IN_DOWNLOAD_FLAG = false;

            // Asks the media scanner to scan the download folder.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(Environment
                    .getExternalStorageDirectory() + "/System/Has/data/")));

            // Reloads the folder listing and redraws the list so the row shows its new state.
            File f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/");
            if (!f.exists()) {
                f.mkdirs();

            }
            String[] internalFiles = f.list();
            internalFileArray = internalFiles != null ? new ArrayList<String>(Arrays.asList(internalFiles)) : new ArrayList<String>();
            mCustomAdaptor.notifyDataSetChanged();

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Downloads the MP3 at listurl the same way as the PDF task, but reports success as a Boolean
     * and keeps the file name for the delete button.
     */
    class DownloadMyFileMusic extends AsyncTask<File, Void, Boolean> {

        CustomAdaptor mCustomAdaptor;

        String path;
        InputStream stream1;

        public DownloadMyFileMusic(CustomAdaptor customAdaptor) {
            mCustomAdaptor = customAdaptor;
        }

        @Override
        protected void onPreExecute() {
            pref = getSharedPreferences("logindata", MODE_PRIVATE);
            name = pref.getString("username", "");
            password = pref.getString("password", "");
            Log.e("nmpass", name);
            // Captures the file name at start, because last changes if another item is tapped
            // before this task ends.
            path = last;
            mCustomAdaptor.inDownling(currentPosition, true);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(File... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (!getRequestingHost().equalsIgnoreCase(Uri.parse(listurl).getHost())) {
                            return null;
                        }
                        return new PasswordAuthentication(name, password.toCharArray());
                    }
                });
                URL url = new URL(listurl);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returns null here rather than false; onPostExecute checks for null, so this
                    // still counts as failure.
                    return null;
                }

                input = connection.getInputStream();
                output = new FileOutputStream(params[0]);

                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return false;
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                params[0].delete();
                return false;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            mCustomAdaptor.inDownling(currentPosition, false);
            mCustomAdaptor.inDownloded(currentPosition, true);
            progressbar.setVisibility(View.GONE);
            listurl = "";

            // Both null and false count as failure.
            if (result == null || !result) {
                Toast.makeText(EpisodeActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                setImageResource(imred, R.drawable.grey, null);

            } else {
                Toast.makeText(EpisodeActivity.this, "Download complete", Toast.LENGTH_SHORT).show();
                // path is the bare name that the MP3 was saved under, so the delete button removes
                // the right file.
                setImageResource(imred, R.drawable.ic_delete, path);
            }

            IN_DOWNLOAD_FLAG = false;

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment
                    .getExternalStorageDirectory() + "/System/Has/data/")));

            File f = new File(Environment.getExternalStorageDirectory() + "/System/Has/data/");
            if (!f.exists()) {
                f.mkdirs();

            }
            String[] internalFiles = f.list();
            internalFileArray = internalFiles != null ? new ArrayList<String>(Arrays.asList(internalFiles)) : new ArrayList<String>();
            mCustomAdaptor.notifyDataSetChanged();

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
