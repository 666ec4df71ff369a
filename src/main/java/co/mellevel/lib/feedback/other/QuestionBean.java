/*
 * Plain mutable holder for a feedback question, filled through setters, whose toString prints the
 * category, description, tips and priority.
 */
package co.mellevel.lib.feedback.other;

/**
 * Question entry with category, description, tips and priority.
 */
public class QuestionBean {

    private String category;
    private String desc;
    private String tips;
    /**
     * Carried as a plain int with no range check; the setter stores any value it is given.
     */
    private int priority;
    private String extra;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // The labels carry an m prefix that the field names lack, and the extra field is not
        // printed.
        return "QuestionBean{" +
                "mCategory='" + category + '\'' +
                ", mDesc='" + desc + '\'' +
                ", mTips='" + tips + '\'' +
                ", mPriority=" + priority +
                '}';
    }
}
