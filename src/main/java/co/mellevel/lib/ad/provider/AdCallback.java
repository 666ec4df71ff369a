/*
 * Gives every AdListener event an empty body, so a subclass overrides only the full-screen or
 * native events it handles and every other event is dropped.
 */
package co.mellevel.lib.ad.provider;

/**
 * AdListener with empty methods, so callers override only the events they need.
 */
public abstract class AdCallback implements AdListener {
    @Override
    public void onLoaded() {
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onReloadRequired(AdProvider provider) {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailed() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdLeftApplication() {
    }
}
