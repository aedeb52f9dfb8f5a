/*
 * Manages an ad area in the host activity's layout and a rewarded video ad held by
 * ScribblesAccess. onAttach stores the context, and onActivityCreated finds the activity's views,
 * attaches listeners to both ads, styles the placeholder through adjustBanner, and can start both
 * loads. Loads run on a worker thread that waits at most 5000 ms while ScribblesAccess.isDrawing()
 * is true, then post the request back to the UI thread. manageBanner switches among four display
 * states and is driven by loadBanner and the banner listener. The lifecycle callbacks pause,
 * resume and destroy both ads.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Needs onAttach to have run first, because context is used by every log call and resource lookup.
 */
public class BannerFragment extends Fragment {

	/**
	 * These three views are found in the host activity's layout, not in the view inflated by
	 * onCreateView. They stay null until onActivityCreated or manageBanner finds them.
	 */
	private RelativeLayout bannerLayout;
	private com.google.android.gms.ads.AdView mAdView = null;
	private TextView adContainerView = null;

	private Context context = null;

    /**
     * Level passed to AppLogger for routine messages. It is 9 until onActivityCreated replaces it
     * with AppLogger.getLogLevel, and every catch block logs its error with level 0 instead.
     */
    private short logLevel = 9;

    /**
     * Compared with the requested operation in manageBanner. It starts at -1, which matches none
     * of the codes 0 to 3.
     */
    private int lastOperation = -1;

    /**
     * Layers of the placeholder's LayerDrawable background, found by adjustBanner and read again
     * by manageBanner. bordo is the layer with id forma, and immagine is the layer with id
     * immagine.
     */
    private BitmapDrawable immagine = null;
    private LayerDrawable forma = null;
    private GradientDrawable bordo = null ;

    /**
     * Turns an AdMob load error code into a short label for the log. Codes other than the four
     * listed give an empty label.
     */
    private String errorText(int errorCode)
    {
        String msg = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                msg = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                msg = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                msg = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                msg = "No fill";
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Styles the placeholder TextView for the current background and returns whether every step
     * succeeded. A dark background selects logo_ad_black with colour background_chiaro, otherwise
     * logo_ad_white with background_scuro. Each missing view or layer sets the result to false,
     * and the remaining steps still run. An exception, such as a failed cast, is logged and leaves
     * the result at the value it had when thrown.
     */
    public boolean adjustBanner()
    {
        boolean esito = true;
        int colore;


        try {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", ""), logLevel);


            Drawable immagineVettoriale;

            if (ScribblesHelper.isDarkBackground()) {
                immagineVettoriale = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.logo_ad_black);
                colore = android.support.v4.content.ContextCompat.getColor(context, R.color.background_chiaro);
            } else {
                immagineVettoriale =  android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.logo_ad_white);
                colore = android.support.v4.content.ContextCompat.getColor(context, R.color.background_scuro);
            }

            if (adContainerView != null) {
                if (adContainerView.getBackground() != null) {
                    // getCurrent() gives the drawable actually shown when the background is a
                    // state list, and the cast expects that drawable to be a LayerDrawable.
                    forma = (LayerDrawable) adContainerView.getBackground().getCurrent();
                    if (forma != null) {
                        bordo = (GradientDrawable) forma.findDrawableByLayerId(R.id.forma);
                        immagine = (BitmapDrawable) forma.findDrawableByLayerId(R.id.immagine);

                        if (bordo != null) {
                            // The size comes from the AdView's AdSize converted to pixels for this
                            // context, so the frame matches the space the banner occupies.
                            int widthPx = mAdView.getAdSize().getWidthInPixels(context);
                            int heightPx = mAdView.getAdSize().getHeightInPixels(context);

                            // The stroke is 1 px wide in colore, dashed with 4 px dashes and 4 px
                            // gaps.
                            bordo.setStroke(1, colore, 4, 4);
                            bordo.setSize(widthPx, heightPx);
                        } else {
                            esito = false;
                            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", "immagine = null"), logLevel);
                        }

                        if (immagine != null) {
                            // The drawable is swapped inside forma by layer id, so the immagine
                            // field still refers to the drawable the layer held before.
                            forma.setDrawableByLayerId(R.id.immagine, immagineVettoriale);
                            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", "Modifica Immagine. Esito: " + esito), logLevel);
                        } else {
                            esito = false;
                            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", "immagine = null"), logLevel);
                        }
                    } else {
                        esito = false;
                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", "layerDrawable = null"), logLevel);
                    }
                } else {
                    esito = false;
                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", "adContainerView background null"), logLevel);
                }
                // The text colour is applied whenever the container exists, even when the
                // background checks failed.
                adContainerView.setTextColor(colore);
            } else {
                esito = false;
                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner", "adContainerView = null"), logLevel);
            }
        }
        catch (Exception e)
        {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner","Errore: " + e.getMessage()), (short)0);
        }
        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "adjustBanner","esito: " + esito), logLevel);
        return  esito;
    }

    /**
     * Requests a new video into the rewarded ad instance held by ScribblesAccess, only for license
     * levels 0 and 1 while a network is available. Errors are logged, not thrown.
     */
    public void loadRewardedVideo()
    {
        try {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadRewardedVideo", ""), logLevel);

            context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

            int livelloLicenza = ScribblesHelper.getLicenseLevel();
            // Both bounds matter. Level 1 passes, while level 2 or higher and level -1 skip the
            // load.
            if (livelloLicenza < 2 && livelloLicenza > -1 && ScribblesHelper.isNetworkAvailable()) {
                if (ScribblesAccess.getAdInstance() != null) {
                    // Loads when isLoaded() returns false. When it returns true, loads only if the
                    // isOrientationChanged preference is set.
                    if (!ScribblesAccess.getAdInstance().isLoaded() || ScribblesAccess.getPreferences().getBoolean("isOrientationChanged", false)) {
                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadRewardedVideo", "Carico Il Video"), logLevel);

                        // The wait runs on a separate thread. The loop ends as soon as
                        // isDrawing() returns false, or after 5000 ms, whichever comes
                        // first. Either way the request is then built and sent.
                        new Thread() {
                            @Override
                            public void run() {
                                // Attende al massimo 5 secondi prima di preparare la richiesta
                                long start = System.currentTimeMillis();
                                while (ScribblesAccess.isDrawing()) {
                                    if (System.currentTimeMillis() - start >= 5000L)
                                        break;
                                }

                                Bundle extras = new Bundle();
                                // The request limits ads to content rated G and is tagged for
                                // child-directed treatment.
                                extras.putString("max_ad_content_rating", "G");
                                final AdRequest request = new AdRequest.Builder()
                                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                        .tagForChildDirectedTreatment(true)
                                        .build();

                                // The fragment may have been detached, and the shared ad released, during the wait.
                                android.app.Activity attivita = getActivity();
                                // loadAd is run on the UI thread. If the fragment has no activity
                                // by now, nothing is loaded.
                                if (attivita != null) attivita.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isAdded() also protects getString, which needs the
                                        // fragment attached to resolve the ad unit id.
                                        if (isAdded() && ScribblesAccess.getAdInstance() != null)
                                            ScribblesAccess.getAdInstance().loadAd(getString(R.string.banner_ad_premio_id), request);
                                    }
                                });
                            }
                        }.start();
                    }
                }
            }
         }
        catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadRewardedVideo", "Errore: " + e.getMessage()), (short) 0);
        }

    }

	/**
	 * Only inflates fragment_banner, since the views used elsewhere are found through the
	 * activity. On an inflation error it logs and returns null.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		try {

			rootView = inflater.inflate(R.layout.fragment_banner, container, false);
			if (savedInstanceState != null)
			{
				savedInstanceState.isEmpty();
			}
		}
        catch (Exception e)
        {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "onCreateView", "Errore: " + e.getMessage()), (short)0);
        }

		return  rootView;
	}

    /**
     * Chooses, from license level, network and AdView state, whether to hide the area, show a
     * placeholder or show the banner, and starts a load when needed. Levels of 4 or more give
     * operation 0. No network or no AdView gives the bare frame, operation 3. A load already in
     * progress gives the labelled placeholder, operation 1.
     */
    public void loadBanner()
    {
        try {

            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", ""), logLevel);

            int livelloLicenza = ScribblesHelper.getLicenseLevel();

            if (livelloLicenza < 4) {
                if (ScribblesHelper.isNetworkAvailable()) {

                    if (mAdView != null) {

                        if (!mAdView.isLoading()) {
                            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "Banner: Misura Banner in dpi: (" + mAdView.getAdSize().getWidth() + "," + mAdView.getAdSize().getHeight() + ")"), logLevel);
                            // A positive ad size on a visible AdView counts as a banner already in
                            // place. It is shown with operation 2 instead of being reloaded.
                            if (mAdView.getAdSize().getWidth() > 0 && mAdView.getAdSize().getHeight() > 0 && mAdView.getVisibility() == View.VISIBLE) {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "Banner: Bannser già Caricato? Non Carico la Pubblicità"), logLevel);
                                manageBanner(2);
                            }
                            else
                            {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "Banner: Carico la Pubblicità"), logLevel);
                                // Otherwise the load runs on a worker thread, which builds the
                                // same G-rated, child-directed request used for the rewarded
                                // video.
                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Attende al massimo 5 secondi prima di preparare la richiesta
                                        long start = System.currentTimeMillis();
                                        while (ScribblesAccess.isDrawing())
                                        {
                                            if (System.currentTimeMillis() - start >= 5000L)
                                                break;
                                        }

                                        Bundle extras = new Bundle();
                                        extras.putString("max_ad_content_rating", "G");
                                        final AdRequest request  = new AdRequest.Builder()
                                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                .tagForChildDirectedTreatment(true)
                                                .build();

                                        android.app.Activity attivita = getActivity();
                                        if (attivita != null) attivita.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The labelled placeholder is shown before loading.
                                                // onAdLoaded later switches to the banner, and
                                                // onAdFailedToLoad switches to the bare frame.
                                                manageBanner(1);

                                                mAdView.loadAd(request);
                                            }
                                        });
                                    }
                                }.start();
                            }
                        } else {
                            AppLogger.log(context, AppLogger.formatMessage("BannerFragment","loadAdvise", "Il Banner è in caricamento"), logLevel);
                            manageBanner(1);
                        }
                    }
                    else
                    {
                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "mAdView == null"), logLevel);
                        manageBanner(3);
                    }
                } else {
                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "Intenet non disponibile"), logLevel);
                    manageBanner(3);
                }
            } else {
                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "Utente con Licenza: Nessun Banner"), logLevel);
                manageBanner(0);
            }
        }
        catch (Exception e)
        {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "loadAdvise", "Errore: " + e.getMessage()), (short)0);
        }
    }

    /**
     * Stores the context used for logging and resource lookups by all the other methods.
     */
    @Override
	public void onAttach (Context ctx)
	{
        super.onAttach(ctx);
		context = ctx;
	}

    /**
     * Applies one of four display states and sets the area's own visibility from the outcome.
     * Operation 0 hides everything, and 1 hides the logo and shows the border and the lblAdView
     * text. Operation 2 shows the AdView and hides the placeholder, and 3 hides the border and
     * shows the logo with empty text. Any other code, a missing view or a missing layer gives a
     * false result and a GONE layout. It changes views, so callers run it on the UI thread.
     */
    public void manageBanner(int operazione)
    {
        boolean esito = true;
        int visibilitaLayour = View.GONE;

        try{
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "operazione: " + operazione), logLevel);

            // Views are looked up in the activity only while still null, so a later call can
            // recover a view that was missing when onActivityCreated ran.
            if (bannerLayout == null) {
                // getActivity() returns null once the fragment is detached. The exception that
                // follows is caught at the end and only logged.
                bannerLayout = (RelativeLayout) getActivity().findViewById(R.id.layoutBanner);
            }

            if (bannerLayout != null) {

                if (adContainerView == null) {
                    adContainerView = (TextView) getActivity().findViewById(R.id.adContainerView);
                }
                if (mAdView == null)
                    mAdView = (AdView) getActivity().findViewById(R.id.ad_view);

                if (adContainerView != null && mAdView != null) {
                    // The background is read again on each call. A missing background or a
                    // drawable that is not a layer drawable throws, and the call ends in the catch
                    // with bannerLayout unchanged.
                    forma = (LayerDrawable) adContainerView.getBackground().getCurrent();
                    if (forma != null) {

                        // Each layer field is looked up again only if it already holds a drawable.
                        // A field left null stays null, and the operations that need it then
                        // report false.
                        if (bordo != null) {
                            bordo = (GradientDrawable) forma.findDrawableByLayerId(R.id.forma);
                        }

                        if (immagine != null) {
                            immagine = (BitmapDrawable) forma.findDrawableByLayerId(R.id.immagine);
                        }


                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "oldOperazion: " + lastOperation), logLevel);
                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "operazione: " + operazione), logLevel);

                        // When operazione equals lastOperation the method returns here, before any
                        // view or the layout is changed.
                        if (lastOperation == operazione) {
                            return;
                        }

                        // Both views start hidden, so each case only turns on what it needs.
                        mAdView.setVisibility(View.GONE);
                        adContainerView.setVisibility(View.GONE);

                        switch (operazione) {
                            case 0: {//Nascondi tutto
                                esito = false;
                                break;
                            }
                            case 1: {//Nascondi ad

                                esito = true;

                                // Alpha 0 hides a layer without removing it from the
                                // LayerDrawable, and invalidateSelf requests a redraw.
                                if (immagine != null) {
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Nascondo immagine"), logLevel);
                                    immagine.setAlpha(0);
                                    immagine.invalidateSelf();
                                } else {
                                    // Example: with immagine null and bordo present, esito ends
                                    // false. The text is made visible, yet the surrounding layout
                                    // is set GONE and nothing shows.
                                    esito = false;
                                }

                                if (bordo != null) {
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Mostro il Bordo"), logLevel);
                                    bordo.setAlpha(255);
                                    bordo.invalidateSelf();
                                } else {
                                    esito = false;
                                }

                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Mostro la scritta"), logLevel);
                                adContainerView.setText(context.getString(R.string.lblAdView));
                                adContainerView.setVisibility(View.VISIBLE);

                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Nascondo ADView"), logLevel);
                                mAdView.setVisibility(View.GONE);

                                break;
                            }
                            case 2: {//Nascondi Scritta

                                // Operation 2 has no failure path, so once reached the layout
                                // becomes visible.
                                esito = true;

                                if (esito) {
                                    adContainerView.setVisibility(View.GONE);
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Mostro ADView"), logLevel);
                                    mAdView.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            case 3: {//Nasconscondi tutto

                                esito = true;

                                if (bordo != null) {
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Nascondo il Bordo"), logLevel);
                                    bordo.setAlpha(0);
                                    bordo.invalidateSelf();
                                } else {
                                    esito = false;
                                }

                                if (immagine != null) {
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Mostro immagine"), logLevel);
                                    immagine.setAlpha(255);
                                    immagine.invalidateSelf();
                                } else {
                                    esito = false;
                                }

                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Nascondo la scritta"), logLevel);
                                // An empty text on a visible TextView leaves only its background
                                // on screen, with the border at alpha 0 and the logo at 255.
                                adContainerView.setText("");
                                adContainerView.setVisibility(View.VISIBLE);

                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Nascondo ADView"), logLevel);
                                mAdView.setVisibility(View.GONE);

                                break;
                            }
                            default:
                                esito = false;
                                break;
                        }
                    } else {
                        esito = false;
                    }
                } else {
                    esito = false;
                }

                // Example: operation 0 sets esito to false, which gives GONE. Operation 2 keeps it
                // true, which gives VISIBLE.
                if (esito) {
                    visibilitaLayour = View.VISIBLE;
                }

                bannerLayout.setVisibility(visibilitaLayour);

                // setLayerType exists only from API 11, HONEYCOMB, which explains the version
                // check. The software layer is applied only when the layout ended up visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bannerLayout.getVisibility() == View.VISIBLE)
                    bannerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "layoutBanner: " + (visibilitaLayour == View.VISIBLE ? "VISIBLE" : "GONE")), logLevel);
            }
        }
        catch (Exception e)
        {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "manageBanner", "Errore: " + e.getMessage()), (short)0);
        }



    }


    /**
     * Runs once the activity's views exist. Reading the log level and finding the views come
     * before anything that logs or touches them.
     */
    @Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        try {
            logLevel = AppLogger.getLogLevel(context, "BannerFragment");
            // This entry is logged at a level no higher than 2.
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "onCreate", ""), (short)Math.min(logLevel, 2));

            bannerLayout = (RelativeLayout) getActivity().findViewById(R.id.layoutBanner);
            mAdView = (AdView) getActivity().findViewById(R.id.ad_view);
            adContainerView = (TextView) getActivity().findViewById(R.id.adContainerView);


            // initAds is called only when no rewarded ad instance exists, and the instance is
            // checked again before the listener is attached.
            if (ScribblesAccess.getAdInstance() == null) ScribblesAccess.initAds();

            if (ScribblesAccess.getAdInstance() != null) {
                ScribblesAccess.getAdInstance().setRewardedVideoAdListener(
                        new RewardedVideoAdListener() {
                            @Override
                            public void onRewardedVideoAdLoaded()
                            {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewardedVideoAdLoaded)",""), logLevel);
                            }

                            @Override
                            public void onRewardedVideoAdFailedToLoad(int errorCode)
                            {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewardedVideoAdFailedToLoad)","Error: " + errorText(errorCode)), logLevel);
                            }

                            @Override
                            public void onRewardedVideoAdLeftApplication() {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewardedVideoAdLeftApplication)",""), logLevel);

                            }

                            @Override
                            public void onRewardedVideoAdClosed() {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewardedVideoAdClosed)",""), logLevel);

                                // Closing a video requests the next one right away, subject to the
                                // same license, network and loading checks in loadRewardedVideo.
                                loadRewardedVideo();
                            }

                            @Override
                            public void onRewarded(RewardItem rewardItem)
                            {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewarded)","currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount()), logLevel);

                                // Reward the user.
                                ScribblesHelper.setTrialDays(3);
                            }

                            @Override
                            public void onRewardedVideoStarted() {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewardedVideoStarted)",""), logLevel);
                            }

                            @Override
                            public void onRewardedVideoAdOpened() {
                                AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "RewardedVideoAdListener(onRewardedVideoAdOpened)",""), logLevel);
                            }
                        });
            }

            if (mAdView != null)
            {
                // Banner results drive the display. A loaded ad switches to operation 2 after the
                // drawing wait, and a failed load switches to operation 3.
                mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {

                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "AdListener(onAdLoaded)",""), logLevel);

                        // The wait runs on a worker thread and the switch is posted to the UI
                        // thread. With no activity left, the display stays as it was.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                // Attende al massimo 5 secondi prima di mostrare il banner
                                long start = System.currentTimeMillis();
                                while (ScribblesAccess.isDrawing())
                                {
                                    if (System.currentTimeMillis() - start >= 5000L)
                                        break;
                                }
                                android.app.Activity attivita = getActivity();
                                if (attivita != null) attivita.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        manageBanner(2);
                                    }
                                });
                            }
                        }.start();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "AdListener(Banner:onAdFailedToLoad)","Error: " + errorText(errorCode)), logLevel);
                        // The bare frame replaces the labelled placeholder that loadBanner showed
                        // during loading.
                        manageBanner(3);
                                }

                                @Override
                                public void onAdOpened() {
                                    // Code to be executed when an ad opens an overlay that
                                    // covers the screen.
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "AdListener(onAdOpened)",""), logLevel);

                                }

                                @Override
                                public void onAdClosed() {
                                    // Code to be executed when the user is about to return
                                    // to the app after tapping on an ad.
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "AdListener(onAdClosed)",""), logLevel);
                                }

                                @Override
                                public void onAdLeftApplication() {
                                    // Code to be executed when the user has left the app.
                                    AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "AdListener(onAdLeftApplication)",""), logLevel);
                                }
                            });
            }

            // Styling runs before any load, so the placeholder already has its colours, size and
            // logo when manageBanner first shows it.
            adjustBanner();

            // Both loads start here only when the launching intent's onStart extra is true.
            // Without it, onActivityCreated loads nothing.
            if (getActivity().getIntent().getBooleanExtra("onStart", false)) {
                loadBanner();
                loadRewardedVideo();
            }


        }
        catch (Exception e)
        {
            AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "onActivityCreated", "Errore: " + e.getMessage()), (short)0);
        }

	}


	/**
	 * Destroys the banner view, then the rewarded ad, and only then lets the superclass tear down
	 * the view.
	 */
	@Override
	public void onDestroyView ()
	{

		AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "onDestroyView", ""), (short)Math.min(logLevel, 2));

        if (mAdView != null) {
            mAdView.destroy();
        }

        // The shared rewarded ad is released here, so the next run of onActivityCreated creates it again
        // before registering its listener.
        if (ScribblesAccess.getAdInstance() != null)
        {
            ScribblesAccess.getAdInstance().destroy();
            ScribblesAccess.releaseRewardedVideoAd();
        }

        super.onDestroyView();
	}


	@Override
	public void onSaveInstanceState (Bundle outState)
	{

	}


	@Override
	public void onResume ()
	{
		AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "onResume", ""), (short)Math.min(logLevel, 2));

        // Resume calls are made only for license below 4 with internet available. The pause calls
        // in onPause() run unconditionally.
        if (ScribblesHelper.getLicenseLevel() < 4 && ScribblesHelper.isNetworkAvailable()) {
            if (mAdView != null) {
                mAdView.resume();
            }

            if (ScribblesAccess.getAdInstance() != null)
                ScribblesAccess.getAdInstance().resume();
        }

        // super.onResume() runs last, after both ads have been resumed.
        super.onResume();
	}


	@Override
	public void onPause ()
	{
		AppLogger.log(context, AppLogger.formatMessage("BannerFragment", "onPause", ""), (short)Math.min(logLevel, 2));

        if (mAdView != null) {
            mAdView.pause();
        }
        if (ScribblesAccess.getAdInstance() != null)
            ScribblesAccess.getAdInstance().pause();
        // super.onPause() is called after both ads are paused.
        super.onPause();

	}


}
