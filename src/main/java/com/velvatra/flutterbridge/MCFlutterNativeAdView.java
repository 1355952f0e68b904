/*
 * Hosts a natively loaded ad inside a Flutter platform view, whose Dart side lays out the ad's
 * parts by sending rectangles over a channel owned by this view. The constructor opens that
 * channel and starts a load at once. The loader's listener stores the loaded MCAdInfo in nativeAd
 * and reports its text fields and which assets exist. Dart then calls the add...View methods,
 * which create or reuse children of nativeAdView and position them by margins, and finally calls
 * renderAd, which hands the collected views to the loader and clears the loading flag. A later
 * load replaces the current ad through maybeDestroyCurrentAd, and dispose tears down the ad, the
 * placeholders, the loader and the channel handler.
 */
package com.velvatra.flutterbridge;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRAUtil;
import com.velvatra.nativead.api.MCNativeAdListener;
import com.velvatra.nativead.api.MCNativeAdLoader;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MCFlutterNativeAdView implements PlatformView {
    /**
     * Tag values stored on each placeholder view, and for the media container also its id, marking
     * which ad asset that view covers.
     */
    private static final int TITLE_LABEL_TAG = 1;
    private static final int MEDIA_VIEW_CONTAINER_TAG = 2;
    private static final int ICON_VIEW_TAG = 3;
    private static final int BODY_VIEW_TAG = 4;
    private static final int CALL_TO_ACTION_VIEW_TAG = 5;
    private static final int ADVERTISER_VIEW_TAG = 8;

    private final String adUnitId;
    private final String placement;
    /**
     * Container that holds every asset placeholder, each positioned by FrameLayout margins; it is
     * the view handed to the loader at render time.
     */
    private final FrameLayout nativeAdView;
    private final MethodChannel channel;
    /**
     * Returned by getView; it wraps nativeAdView so the ad container sits one level below the
     * platform view's root.
     */
    private final FrameLayout root;
    private final Context context;

    /**
     * Set when a load starts and reset only by renderAd or a load failure, so a second loadAd
     * after a successful load but before renderAd is ignored.
     */
    private final AtomicBoolean isLoading;
    private final String customData;
    /**
     * Views registered by the title, advertiser, body, call-to-action and icon methods; duplicates
     * are skipped on add, and the list is cleared whenever the current ad is destroyed.
     */
    private final List<View> clickableViews;
    private MCNativeAdLoader adLoader;

    /**
     * Most recently loaded ad, set in onAdLoaded and nulled by maybeDestroyCurrentAd; while it is
     * null, every channel method except loadAd only acknowledges the call.
     */
    private MCAdInfo nativeAd;
    private RelativeLayout mediaViewContainer;
    private FrameLayout optionsViewContainer;
    private ImageView iconView;
    private View titleView;
    private View advertiserView;
    private View bodyView;
    private View callToActionView;
    /**
     * Both maps are reapplied to every load info of the loader on each load; the first is
     * converted to string values, the second is passed as is.
     */
    private Map<String, Object> extraParameters;
    private Map<String, Object> localExtraParameters;

    public MCFlutterNativeAdView(final int id,
            final String adUnitId, final String placement,
            final String customData, final Map<String, Object> extraParameters,
            final Map<String, Object> localExtraParameters,
            final BinaryMessenger messenger, final Context context) {
        isLoading = new AtomicBoolean();
        clickableViews = new ArrayList<>();
        this.adUnitId = adUnitId;
        this.placement = placement;
        this.customData = customData;
        this.context = context;
        this.extraParameters = extraParameters;
        this.localExtraParameters = localExtraParameters;

        // The id suffix gives each platform view its own channel, so several ad widgets can exist
        // at once; the Dart side must open the same name.
        final String methodChannelId = "mc_sdk/nativeadview_" + id;
        channel = new MethodChannel(messenger, methodChannelId);
        // Layout calls that arrive before an ad has loaded still reply success but change nothing,
        // so Dart should wait for the loaded event before placing views.
        channel.setMethodCallHandler((call, result) -> {
            if ("addTitleView".equals(call.method)) {
                if (nativeAd != null) {
                    addTitleView(call, nativeAd);
                }
                result.success(null);
            } else if ("addAdvertiserView".equals(call.method)) {
                if (nativeAd != null) {
                    addAdvertiserView(call, nativeAd);
                }
                result.success(null);
            } else if ("addBodyView".equals(call.method)) {
                if (nativeAd != null) {
                    addBodyView(call, nativeAd);
                }
                result.success(null);
            } else if ("addCallToActionView".equals(call.method)) {
                if (nativeAd != null) {
                    addCallToActionView(call, nativeAd);
                }
                result.success(null);
            } else if ("addIconView".equals(call.method)) {
                if (nativeAd != null) {
                    addIconView(call, nativeAd);
                }
                result.success(null);
            } else if ("addOptionsView".equals(call.method)) {
                if (nativeAd != null) {
                    addOptionsView(call, nativeAd);
                }
                result.success(null);
            } else if ("addMediaView".equals(call.method)) {
                if (nativeAd != null) {
                    addMediaView(call, nativeAd);
                }
                result.success(null);
            } else if ("renderAd".equals(call.method)) {
                if (nativeAd != null) {
                    renderAd(nativeAd);
                }
                result.success(null);
            } else if ("loadAd".equals(call.method)) {
                loadAd();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });

        // Intialize parent layouts for programmatic layout rendering
        nativeAdView = new FrameLayout(context);
        root = new FrameLayout(context);
        root.addView(nativeAdView);

        // Loading starts during construction, so the channel and its handler must already exist to
        // carry the events that NativeAdListener sends back.
        loadAd();
    }

    @Override
    public void onFlutterViewAttached(final View flutterView) {

    }

    @Override
    public void onFlutterViewDetached() {

    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public void dispose() {
        // The current ad is destroyed first, which empties the media and options containers and
        // clears clickableViews, before the placeholders are detached.
        maybeDestroyCurrentAd();
        if (titleView != null) {
            nativeAdView.removeView(titleView);
        }

        if (advertiserView != null) {
            nativeAdView.removeView(advertiserView);
        }

        if (bodyView != null) {
            nativeAdView.removeView(bodyView);
        }

        if (callToActionView != null) {
            nativeAdView.removeView(callToActionView);
        }

        if (iconView != null) {
            nativeAdView.removeView(iconView);
        }

        // The loader is destroyed only after maybeDestroyCurrentAd, because that method uses the
        // loader to destroy the ad.
        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }

        // Removing the handler stops further Dart calls from reaching this disposed view.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }

    private void loadAd() {
        // compareAndSet makes the check and the claim one atomic step, so only the caller that
        // flips false to true starts a load.
        if (isLoading.compareAndSet(false, true)) {
            MCFlutterPlugin.d("Loading a native ad for Ad Unit ID: " + adUnitId + "...");
            // The loader and one listener instance are created once per view and reused by later
            // loads; that single listener is registered for all three callback kinds.
            if (adLoader == null) {
                adLoader = WrapperUtil.createMCNativeAdLoader(adUnitId);
                NativeAdListener listener = new NativeAdListener();
                adLoader.setRevenueListener(listener);
                adLoader.setNativeAdListener(listener);
                adLoader.setAdExListener(listener);
            }

            // Placement and custom data are applied again before every load, so they hold even for
            // a reused loader.
            adLoader.setPlacement(placement);
            adLoader.setCustomData(customData);

            if (extraParameters != null) {
                MCLoadConfig loadConfig = adLoader.getLoadConfig();
                if (loadConfig != null) {
                    List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
                    if (loadInfoList != null) {
                        // The Dart map arrives as Map<String, Object>; each value is cast to
                        // String to build the typed copy that setExtraParameter takes, e.g. {"k":
                        // "v"} becomes the same pairs as Map<String, String>.
                        Map<String, String> stringExtraParameters = new HashMap<>();
                        for (Map.Entry<String, Object> entry : extraParameters.entrySet()) {
                            stringExtraParameters.put(entry.getKey(), (String) entry.getValue());
                        }
                        for (MCLoadInfo loadInfo : loadInfoList) {
                            // Each load info is set on its own, so a throw from one is printed and
                            // the rest still receive the parameters.
                            try {
                                loadInfo.setExtraParameter(stringExtraParameters);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (localExtraParameters != null) {
                MCLoadConfig loadConfig = adLoader.getLoadConfig();
                if (loadConfig != null) {
                    List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
                    if (loadInfoList != null) {
                        for (MCLoadInfo loadInfo : loadInfoList) {
                            try {
                                loadInfo.setLoadExtraParameter(localExtraParameters);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // The result arrives later through NativeAdListener, not as a return value here.
            adLoader.loadAd();
        } else {
            MCFlutterPlugin.e("Ignoring request to load native ad for Ad Unit ID " + adUnitId + ", another ad load in progress");
        }
    }

    /**
     * Places an empty View over the area where Dart draws the title, so that area can be
     * registered as clickable; nothing happens when the ad has no title.
     */
    private void addTitleView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;
        if (nativeAd.getNativeAd().getTitle() == null) return;
        // The placeholder is created and added once, then only repositioned when Dart sends new
        // bounds.
        if (titleView == null) {
            titleView = new View(context);
            titleView.setTag(TITLE_LABEL_TAG);
            nativeAdView.addView(titleView);
        }

        // The contains check keeps clickableViews free of duplicates when Dart sends the same
        // layout again.
        if (!clickableViews.contains(titleView)) clickableViews.add(titleView);
        final Rect rect = getRect(call);
        updateViewLayout(nativeAdView, titleView, rect);
    }


    /**
     * Same pattern as the title: an empty clickable placeholder, skipped when the ad has no
     * advertiser text.
     */
    private void addAdvertiserView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;

        if (nativeAd.getNativeAd().getAdvertiser() == null) return;

        if (advertiserView == null) {
            advertiserView = new View(context);
            advertiserView.setTag(ADVERTISER_VIEW_TAG);
            nativeAdView.addView(advertiserView);
        }

        if (!clickableViews.contains(advertiserView)) clickableViews.add(advertiserView);
        final Rect rect = getRect(call);
        updateViewLayout(nativeAdView, advertiserView, rect);
    }

    /**
     * Same pattern as the title, keyed on the ad's body text.
     */
    private void addBodyView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;

        if (nativeAd.getNativeAd().getBody() == null) return;

        if (bodyView == null) {
            bodyView = new View(context);
            bodyView.setTag(BODY_VIEW_TAG);
            nativeAdView.addView(bodyView);
        }

        if (!clickableViews.contains(bodyView)) clickableViews.add(bodyView);
        final Rect rect = getRect(call);
        updateViewLayout(nativeAdView, bodyView, rect);
    }

    /**
     * Same pattern as the title, keyed on the call-to-action text.
     */
    private void addCallToActionView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;

        if (nativeAd.getNativeAd().getCallToAction() == null) return;

        if (callToActionView == null) {
            callToActionView = new View(context);
            callToActionView.setTag(CALL_TO_ACTION_VIEW_TAG);
            nativeAdView.addView(callToActionView);
        }

        if (!clickableViews.contains(callToActionView)) clickableViews.add(callToActionView);
        final Rect rect = getRect(call);
        updateViewLayout(nativeAdView, callToActionView, rect);
    }

    /**
     * Unlike the text fields, a missing icon clears any image left in an existing icon view, then
     * returns without moving it.
     */
    private void addIconView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;

        final MCNativeAd.MCNativeAdImage icon = nativeAd.getNativeAd().getIcon();
        if (icon == null) {
            if (iconView != null) iconView.setImageDrawable(null);
            return;
        }

        if (iconView == null) {
            iconView = new ImageView(context);
            iconView.setTag(ICON_VIEW_TAG);
            nativeAdView.addView(iconView);
        }

        if (!clickableViews.contains(iconView)) clickableViews.add(iconView);
        final Rect rect = getRect(call);
        updateViewLayout(nativeAdView, iconView, rect);

        // A URI is preferred and loaded by its string form; the drawable is used only when there
        // is no URI, and with neither the view keeps its bounds but gets no new image.
        if (icon.getUri() != null) {
            VELVATRAUtil.setImageUrl(icon.getUri().toString(), iconView);
        } else if (icon.getDrawable() != null) {
            iconView.setImageDrawable(icon.getDrawable());
        }
    }

    /**
     * The ad supplies its own options view, which goes into a container that Dart positions; it is
     * not added to clickableViews.
     */
    private void addOptionsView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;
        View optionsView = nativeAd.getNativeAd().getOptionsView();
        if (optionsView == null) return;

        if (optionsViewContainer == null) {
            optionsViewContainer = new FrameLayout(context);
            nativeAdView.addView(optionsViewContainer);
        }

        // Only an unparented view is added, since a view can have one parent; addView gives it
        // default layout params, which are then set to fill the container.
        if (optionsView.getParent() == null) {
            optionsViewContainer.addView(optionsView);
            optionsView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            optionsView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        final Rect rect = getRect(call);
        updateViewLayout(nativeAdView, optionsViewContainer, rect);
    }

    /**
     * The ad supplies its own media view, placed in a RelativeLayout container that carries the
     * media tag as both id and tag; it is not added to clickableViews.
     */
    private void addMediaView(final MethodCall call, final MCAdInfo nativeAd) {
        if (nativeAd == null) return;
        View mediaView = nativeAd.getNativeAd().getMediaView();
        if(mediaView == null) return;

        if (mediaViewContainer == null) {
            mediaViewContainer = new RelativeLayout(context);
            mediaViewContainer.setId(MEDIA_VIEW_CONTAINER_TAG);
            mediaViewContainer.setTag(MEDIA_VIEW_CONTAINER_TAG);
            nativeAdView.addView(mediaViewContainer);
        }

        final Rect rect = getRect(call);

        // The media view is added only when it has no parent; maybeDestroyCurrentAd detaches it,
        // so the next ad's media view can be added.
        if (mediaView.getParent() == null) {
            RelativeLayout.LayoutParams mediaViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mediaViewContainer.addView(mediaView, mediaViewParams);
        }

        updateViewLayout(nativeAdView, mediaViewContainer, rect);
    }

    /**
     * Last step of a layout pass: passes the collected clickable views, the container and the ad
     * to the loader. isLoading is reset whether or not an ad was present, which lets the next
     * loadAd run.
     */
    private void renderAd(final MCAdInfo nativeAd) {
        if (nativeAd != null && adLoader != null) {
            adLoader.a(clickableViews, nativeAdView, nativeAd);
        } else {
            MCFlutterPlugin.e("Attempting to render ad before ad has been loaded for Ad Unit ID " + adUnitId);
        }

        isLoading.set(false);
    }

    /**
     * Sizes child from rect and offsets it by margins; e.g. Rect(10, 20, 110, 70) gives a 100 by
     * 50 view placed 10 from the left and 20 from the top. child must already belong to parent.
     */
    private void updateViewLayout(final ViewGroup parent, final View child, final Rect rect) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        parent.updateViewLayout(child, layoutParams);
    }

    /**
     * Reads four integer arguments that are used directly as pixels; e.g. x=10, y=20, width=100,
     * height=50 gives Rect(10, 20, 110, 70). Each argument must be present, since unboxing a
     * missing one throws.
     */
    private Rect getRect(final MethodCall call) {
        final int x = (int) call.argument("x");
        final int y = (int) call.argument("y");
        final int width = (int) call.argument("width");
        final int height = (int) call.argument("height");
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * One instance listens for native, extra and revenue callbacks from the loader and turns each
     * into an event on this view's channel.
     */
    private class NativeAdListener implements MCNativeAdListener, MCAdExListener, MCAdRevenueListener {

        @Override
        public void onAdLoaded(final MCNativeAdView view, final MCAdInfo ad) {
            MCFlutterPlugin.d("Native ad loaded: " + ad);
            // A non-null view marks a template ad, which the message reports as a load failure; no
            // MCError exists here, so null is passed.
            if (view != null) {
                handleAdLoadFailed("Native ad is of template type, failing ad load...", null);
                return;
            }

            // The previous ad is destroyed before the field is replaced so its media and options
            // views are detached; nativeAd must be set first because sendAdLoadedEventForAd reads
            // that field.
            maybeDestroyCurrentAd();
            nativeAd = ad;
            sendAdLoadedEventForAd(ad.getNativeAd());
        }

        @Override
        public void onAdLoadFailed(final MCError error) {
            final String errorMessage = "with error: " + error;
            handleAdLoadFailed("Failed to load native ad for Ad Unit ID " + adUnitId + ' ' + errorMessage, error);
        }

        @Override
        public void onAdClicked(final MCAdInfo ad) {
            sendEvent("OnNativeAdClickedEvent", ad);
        }

        @Override
        public void onAdDisplayed(final MCAdInfo ad) {
            sendEvent("OnNativeAdDisplayedEvent", ad);
        }

        @Override
        public void onAdLoadFinished() {
            sendEvent("OnNativeAdLoadFinishedEvent", null);
        }

        @Override
        public void onAdRevenuePaid(final MCAdInfo ad) {
            sendEvent("OnNativeAdRevenuePaidEvent", ad);
        }

        /**
         * Uses the four-argument fireCallback form, carrying the ad unit id and the ad info,
         * unlike the map-based form used for load results.
         */
        private void sendEvent(final String event, final MCAdInfo nativeAd) {
            MCFlutterPlugin.getInstance().fireCallback(adUnitId, event, nativeAd, channel);
        }
    }

    /**
     * Resets isLoading so that loadAd can retry; error is null when the failure comes from a
     * template ad.
     */
    private void handleAdLoadFailed(final String errorMessage, final MCError error) {
        isLoading.set(false);
        MCFlutterPlugin.e(errorMessage);

        Map<String, Object> errorObj = MCFlutterPlugin.getInstance().getAdLoadFailedInfo(adUnitId, error);
        MCFlutterPlugin.getInstance().fireCallback("OnNativeAdLoadFailedEvent", errorObj, channel);
    }

    /**
     * nativeAd is the MCAdInfo that onAdLoaded assigned just before this call. Text fields may be
     * null.
     */
    private void sendAdLoadedEventForAd(final MCNativeAd ad) {
        // The four text fields are put even when null, while starRating and
        // mediaContentAspectRatio appear only when present or positive, so Dart finds those keys
        // missing otherwise.
        Map<String, Object> nativeAdMap = new HashMap<>(10);
        nativeAdMap.put("title", ad.getTitle());
        nativeAdMap.put("advertiser", ad.getAdvertiser());
        nativeAdMap.put("body", ad.getBody());
        nativeAdMap.put("callToAction", ad.getCallToAction());

        if (ad.getStarRating() != null) {
            nativeAdMap.put("starRating", ad.getStarRating());
        }

        if (ad.getMediaContentAspectRatio() > 0.0f) {
            nativeAdMap.put("mediaContentAspectRatio", ad.getMediaContentAspectRatio());
        }

        // These flags tell Dart which of addIconView, addOptionsView and addMediaView will have
        // anything to place.
        nativeAdMap.put("isIconImageAvailable", ad.getIcon() != null);
        nativeAdMap.put("isOptionsViewAvailable", ad.getOptionsView() != null);
        nativeAdMap.put("isMediaViewAvailable", ad.getMediaView() != null);

        // The asset map is nested under the nativeAd key of the general ad info for this ad unit.
        Map<String, Object> adInfo = MCFlutterPlugin.getInstance().getAdInfo(adUnitId, nativeAd);
        adInfo.put("nativeAd", nativeAdMap);
        MCFlutterPlugin.getInstance().fireCallback("OnNativeAdLoadedEvent", adInfo, channel);
    }

    /**
     * Detaches the ad's media and options views and asks the loader to destroy the ad, keeping the
     * placeholder views for reuse; clickableViews is cleared even when no ad is present.
     */
    private void maybeDestroyCurrentAd() {
        if (nativeAd != null) {
            if (mediaViewContainer != null) {
                mediaViewContainer.removeAllViews();
            }

            if (optionsViewContainer != null) {
                optionsViewContainer.removeAllViews();
            }

            if (adLoader != null) {
                adLoader.destroy(nativeAd.getNativeAd());
            }
            nativeAd = null;
        }

        clickableViews.clear();
    }
}
