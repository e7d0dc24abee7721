/*
 * Builds a default ad request and loads it into the banner view found in the given activity, all
 * at construction time.
 */
package com.cyrilia.cyrilia.coubdownloader.presenters;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cyrilia.cyrilia.coubdownloader.R;

import java.util.Random;

public class AdPresenter{

    private AppCompatActivity context;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    private Random rand = new Random();

    public AdPresenter(AppCompatActivity a){
        this.context=a;
        // The activity's content view must already contain adView, because loadAd is called on the
        // result straight away.
        mAdView=a.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    public void onActivityResume(){
    }

    public void showInterstitial (){
    }
}
