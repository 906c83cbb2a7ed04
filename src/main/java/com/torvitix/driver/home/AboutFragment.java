/*
 * Shows the About screen. It inflates the layout, applies the Oswald Light font from assets to
 * every text view and fills in the version name from the package manager. Taps on the website,
 * rate, social and legal views all go through one onClick switch. Each link first checks the
 * network and shows the shared no-network alert when offline; when online it opens its target with
 * an intent and the same open/close animation pair. The rate link falls back from the store app to
 * the web store page, and the social link picks a deep link by installed app version or falls back
 * to a browser.
 */
package com.torvitix.driver.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.WebviewActivity;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.Utility;

public class AboutFragment extends Fragment implements View.OnClickListener{


    /**
     * Loaded in onCreateView before initializeViews runs, because initializeViews passes it to
     * every setTypeface call.
     */
    private Typeface oswaldLight;

    private TextView tvAppTagLine, tvAppWebsiteUrl, tvRateOnGooglePlay, tvLikeOnFb, tvLegal, tvVersionCode;
    /**
     * The alert title and message are shared by all four offline branches and are filled from
     * string resources in onCreateView.
     */
    private String appVersion = "", aDialogTitle = "", aDialogMsg = "";
    private MyAlertDialogs myAlertDialogs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_about, null);
        // The typeface has to exist before initializeViews applies it to the views.
        oswaldLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Light.ttf");
        initializeViews(view);

        aDialogTitle = getActivity().getResources().getString(R.string.oops);
        aDialogMsg = getActivity().getResources().getString(R.string.noNetwork);
        myAlertDialogs = MyAlertDialogs.getInstance();
        return view;
    }




    /**
     * Registers this fragment as the click listener for only the four link views; the tag line and
     * version text are not clickable.
     */
    private void initializeViews(View view){
        tvAppTagLine = (TextView)view.findViewById(R.id.tvAppTagLine);
        tvAppTagLine.setTypeface(oswaldLight);

        tvAppWebsiteUrl = (TextView)view.findViewById(R.id.tvAppWebsiteUrl);
        tvAppWebsiteUrl.setText("http://www.appsite.example/");
        tvAppWebsiteUrl.setTypeface(oswaldLight);
        tvAppWebsiteUrl.setOnClickListener(this);

        tvRateOnGooglePlay = (TextView)view.findViewById(R.id.tvRateOnGooglePlay);
        tvRateOnGooglePlay.setTypeface(oswaldLight);
        tvRateOnGooglePlay.setOnClickListener(this);

        tvLikeOnFb = (TextView)view.findViewById(R.id.tvLikeOnFb);
        tvLikeOnFb.setTypeface(oswaldLight);
        tvLikeOnFb.setOnClickListener(this);

        tvLegal = (TextView)view.findViewById(R.id.tvLegal);
        tvLegal.setTypeface(oswaldLight);
        tvLegal.setOnClickListener(this);

        tvVersionCode = (TextView)view.findViewById(R.id.tvVersionCode);
        tvVersionCode.setTypeface(oswaldLight);
        setVersionCode();
    }



    /**
     * appVersion starts as "not available" and keeps that value if the package lookup throws, in
     * which case the version text view is left unchanged.
     */
    private void setVersionCode(){
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        appVersion = "not available";
        try {
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
            Log.i("AboutFrag", "appVersion: "+appVersion);
            tvVersionCode.setText(getResources().getString(R.string.version)+" "+appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }





    @Override
    public void onResume() {
        super.onResume();
    }




    /**
     * Dispatches on the tapped view's id; any id not listed falls through to default and does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Visit App's website
            case R.id.tvAppWebsiteUrl:
                if (Utility.isNetworkAvailable(getActivity())) {
                    Intent appWebsiteIntent = new Intent(Intent.ACTION_VIEW);
                    appWebsiteIntent.setData(Uri.parse("http://www.appsite.example/"));
                    startActivity(appWebsiteIntent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;


            // Rate App
            case R.id.tvRateOnGooglePlay:
                // Tries the market: scheme first. If no app handles it, the
                // ActivityNotFoundException is caught and the same package id is opened as a web
                // store page instead.
                if (Utility.isNetworkAvailable(getActivity())) {
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    }
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;


            // Like on facebook
            case R.id.tvLikeOnFb:
                if (Utility.isNetworkAvailable(getActivity())) {
                    // This page id is used only by the deep link for older versions of the social
                    // app below.
                    final String facebook_page_id = "companypage";
                    try {
                        // getPackageInfo throws if the social app is not installed, which drops
                        // into the catch and opens the page in a browser. Installed versions at or
                        // above the version-code threshold get the facewebmodal link, and older
                        // ones get the page-id link. The broad catch also covers a failed
                        // startActivity.
                        if (getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                            Uri uri = Uri.parse("fb://facewebmodal/f?href="
                                    + "https://www.facebook.com/samplepage");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                        } else {
                            Uri uri = Uri.parse("fb://page/" + facebook_page_id);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                        }
                    } catch (Exception e) {
                        Uri uri = Uri.parse("https://www.facebook.com/samplepage");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    }
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;


            // Legal
            case R.id.tvLegal:
                if(Utility.isNetworkAvailable(getActivity())){
                    // Opens the terms page inside the app's own WebviewActivity rather than in an
                    // external browser.
                    startWebActivity("http://www.termshost.example/app/terms.php");
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;


            default:
                break;
        }

    }




    /**
     * Passes the page address to WebviewActivity under the extra key web_url.
     */
    private void startWebActivity(String url){
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("web_url", url);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }


}
