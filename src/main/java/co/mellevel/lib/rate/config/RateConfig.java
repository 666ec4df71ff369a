package co.mellevel.lib.rate.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped "rating_config" (defaults in the asset configs/rating_config.json). Absent strings
 * stay null and absent numbers 0, which RateDialog.applyConfig skips; direct_rate defaults to true.
 */
public class RateConfig {

    @SerializedName("template")
    private int template;
    @SerializedName("title")
    private String title;
    @SerializedName("desc")
    private String desc;
    @SerializedName("sure_text")
    private String sureText;
    @SerializedName("cancel_text")
    private String cancelText;
    @SerializedName("direct_rate")
    private boolean directRate = true;
    @SerializedName("feedback_title")
    private String feedbackTitle;
    @SerializedName("feedback_desc")
    private String feedbackDesc;
    @SerializedName("feedback_button_text")
    private String feedbackButtonText;
    @SerializedName("star_threshold")
    private int starThreshold;
    @SerializedName("back_seconds_limit")
    private int backSecondsLimit;
    @SerializedName("feedback_countries")
    private ArrayList<String> feedbackCountries = new ArrayList<>();

    public int getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSureText() {
        return sureText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public boolean isDirectRate() {
        return directRate;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public String getFeedbackDesc() {
        return feedbackDesc;
    }

    public String getFeedbackButtonText() {
        return feedbackButtonText;
    }

    public int getStarThreshold() {
        return starThreshold;
    }

    public int getBackSecondsLimit() {
        return backSecondsLimit;
    }

    public ArrayList<String> getFeedbackCountries() {
        return feedbackCountries;
    }
}
