/*
 * Plain holder for one rule's display text; every field is a String, including the id and status.
 * Only status can change after construction, and the empty constructor leaves every field null.
 */
package syvovex.wachatbot;

public class RuleItem {
    private String title;
    private String message;
    private String recipients;
    private String ruleId;
    private String status;

    public RuleItem() {
    }

    public RuleItem(String title, String message, String recipients, String ruleId, String status) {
        this.title = title;
        this.message = message;
        this.recipients = recipients;
        this.ruleId = ruleId;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public String getRecipients() {
        return recipients;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getStatus() {
        return status;
    }
}
