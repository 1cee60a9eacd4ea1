/*
 * Pairs one Contact with one FeedbackMessage; both start as null until their setters are called.
 */
package com.cymevia.securecomm.db.data;

public class FeedbackItemBean {
    private Contact contact = null;
    private FeedbackMessage feedbackMessage = null;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public FeedbackMessage getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setFeedbackMessage(FeedbackMessage feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }

    @Override
    public String toString() {
        // Prints only the contact's account name, or null when no contact is set, rather than the
        // whole Contact.
        return "FeedbackItemBean{" +
                "contact=" + (contact != null ? contact.getAccountName() : null) +
                ", feedbackMessage=" + feedbackMessage +
                '}';
    }
}
