package kd.bos.message.api;

import java.util.List;

/**
 * An email to send: its title, its HTML content and the receiving addresses.
 */
public class EmailInfo {

    /**
     * Title of the email, used as the subject.
     */
    private String title;

    /**
     * Content of the email, sent as HTML.
     */
    private String content;

    /**
     * Whether the email is sent as one single email to all receivers.
     */
    private boolean signleEmail;

    /**
     * Receiving email addresses.
     */
    private List<String> receiver;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }
}
