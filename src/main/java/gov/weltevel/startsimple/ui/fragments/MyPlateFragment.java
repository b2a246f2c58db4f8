/*
 * Displays a bundled HTML page in a WebView and turns its link taps into native navigation.
 * onCreateView loads the asset page with a custom WebViewClient that intercepts each URL. The five
 * food-group pages open MyPlateFoodGroupActivity, and every other link goes to the system as a
 * view intent, with each tap logged through the application's tracking. On an SSL error, a load
 * continues only when the reported certificate equals one bundled as a raw resource. Resume and
 * pause are forwarded to a MyPlateViewModel.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.CertificateHelper;
import gov.weltevel.startsimple.ui.activities.MyPlateFoodGroupActivity;
import gov.weltevel.startsimple.viewmodels.MyPlateViewModel;

import timber.log.Timber;

public class MyPlateFragment extends SSFragment {

    /**
     * The start page is an asset packaged with the app, so the first load is read from the APK and
     * not from a server.
     */
    private static final String MYPLATE_URL = "file:///android_asset/myplate101/index.html";
    private MyPlateViewModel.ViewModel viewModel;

    public static MyPlateFragment newInstance() {
        return new MyPlateFragment();
    }

    public MyPlateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MyPlateViewModel.ViewModel(application(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_plate, container, false);

        WebView web = view.findViewById(R.id.web);
        WebViewClient webViewClient = new MyWebViewClient();
        web.setWebViewClient(webViewClient);

        web.loadUrl(MYPLATE_URL);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    public void onPause() {
        viewModel.onPause();
        super.onPause();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Timber.d("should override url: %s", url);

            // A fresh Bundle carries the tracking parameters for each call. Food-group taps set
            // only food_group, while other links also add the url.
            Bundle params = new Bundle();

            Intent intent;
            // Only exact string matches count, so a food-group URL with a query or fragment
            // appended falls to the default branch.
            switch (url) {
                // Each food-group case repeats the same steps with its own type: it logs
                // click_my_plate_food_group, then opens MyPlateFoodGroupActivity with that type
                // and user_interaction true under request code 17. A tap on grains.html, for
                // example, logs and sends grains.
                case "file:///android_asset/myplate101/fruits.html":
                    params.putString("food_group", "fruits");
                    application().tracking().log("click_my_plate_food_group", params);
                    intent = new Intent(getActivity(), MyPlateFoodGroupActivity.class)
                            .putExtra("gov.weltevel.startsimple.food_group", "fruits")
                            .putExtra("gov.weltevel.startsimple.user_interaction", true);
                    requireActivity().startActivityForResult(intent, 17);
                    return true;
                case "file:///android_asset/myplate101/vegetables.html":
                    params.putString("food_group", "vegetables");
                    application().tracking().log("click_my_plate_food_group", params);
                    intent = new Intent(getActivity(), MyPlateFoodGroupActivity.class)
                            .putExtra("gov.weltevel.startsimple.food_group", "vegetables")
                            .putExtra("gov.weltevel.startsimple.user_interaction", true);
                    requireActivity().startActivityForResult(intent, 17);
                    return true;
                case "file:///android_asset/myplate101/grains.html":
                    params.putString("food_group", "grains");
                    application().tracking().log("click_my_plate_food_group", params);
                    intent = new Intent(getActivity(), MyPlateFoodGroupActivity.class)
                            .putExtra("gov.weltevel.startsimple.food_group", "grains")
                            .putExtra("gov.weltevel.startsimple.user_interaction", true);
                    requireActivity().startActivityForResult(intent, 17);
                    return true;
                case "file:///android_asset/myplate101/protein_foods.html":
                    params.putString("food_group", "protein_foods");
                    application().tracking().log("click_my_plate_food_group", params);
                    intent = new Intent(getActivity(), MyPlateFoodGroupActivity.class)
                            .putExtra("gov.weltevel.startsimple.food_group", "protein_foods")
                            .putExtra("gov.weltevel.startsimple.user_interaction", true);
                    requireActivity().startActivityForResult(intent, 17);
                    return true;
                case "file:///android_asset/myplate101/dairy.html":
                    params.putString("food_group", "dairy");
                    application().tracking().log("click_my_plate_food_group", params);
                    intent = new Intent(getActivity(), MyPlateFoodGroupActivity.class)
                            .putExtra("gov.weltevel.startsimple.food_group", "dairy")
                            .putExtra("gov.weltevel.startsimple.user_interaction", true);
                    requireActivity().startActivityForResult(intent, 17);
                    return true;
                default:
                    // Only this branch calls userInteraction on the view model; the food-group
                    // cases pass user_interaction as an extra instead.
                    viewModel.input.userInteraction();
                    params.putString("food_group", "generic");
                    params.putString("url", url);
                    application().tracking().log("click_my_plate_link", params);

                    // Any other URL, whatever its scheme, goes to the system as ACTION_VIEW under
                    // the same request code 17 as the food-group screens.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    requireActivity().startActivityForResult(intent, 17);
                    return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // This runs only when WebView reports a certificate problem. The handler must either
            // proceed or cancel, and the super call does the latter.
            Timber.d("on received ssl error: %s", error);

            // get the certificate from the SslError
            SslCertificate errorCert = error.getCertificate();

            // compare it with the certificate from resources. If they are the same, continue the load
            if (CertificateHelper.getCertificateForRawResource(R.raw.certificate, view.getContext())
                    .equals(CertificateHelper.convertSSLCertificateToCertificate(errorCert))) {
                handler.proceed();
            } else {
                // A mismatch falls back to WebViewClient's default handling, which cancels the
                // load.
                super.onReceivedSslError(view, handler, error);
            }
        }
    }
}
