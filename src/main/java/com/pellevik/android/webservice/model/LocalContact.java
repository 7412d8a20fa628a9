/*
 * Mutable holder for one contact found on the device. It keeps a name plus any number of phone
 * numbers and mail addresses, filled in through the add and set methods.
 */
package com.pellevik.android.webservice.model;

import java.util.ArrayList;
import java.util.List;

public class LocalContact {
    /**
     * Both lists start empty, are never replaced, keep insertion order and accept duplicates.
     */
    private final List<String> phones = new ArrayList<>();
    private final List<String> mailboxes = new ArrayList<>();

    private String name;

    public void addPhone(String number) {
        this.phones.add(number);
    }

    public void addMailbox(String mailbox) {
        this.mailboxes.add(mailbox);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, so a caller that adds to or clears the list changes this contact.
     */
    public List<String> getPhones() {
        return phones;
    }

    public List<String> getMailboxes() {
        return mailboxes;
    }

    @Override
    public String toString() {
        return "LocalContact{" +
                "name='" + name + '\'' +
                ", phones=" + phones +
                ", mailboxes=" + mailboxes +
                '}';
    }
}
