package co.mellevel.lib.ad.provider;

/**
 * Events of an ad provider: the first group comes from full-screen ads, the second from native
 * ads.
 */
public interface AdListener {
    void onLoaded();

    void onLoadFailed();

    void onShown();

    void onClosed();

    void onClick();

    void onReloadRequired(AdProvider provider);

    /**
     * The native-ad group starts here; full-screen ads use the methods above.
     */
    void onAdLoaded();

    void onAdFailed();

    void onAdClicked();

    void onAdLeftApplication();
}
