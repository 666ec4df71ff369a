package co.mellevel.lib.rate;

/**
 * Events of the rating dialog. Every method does nothing here, so a host overrides only the ones
 * it needs.
 */
public abstract class RateListener {

    public void onClose() {
    }

    public void onFeedback() {
    }

    public void onRate() {
    }

    public void onCancel() {
    }

    public void onStarClicked(int stars) {
    }

    public void onDismiss() {
    }
}
