/*
 * RecyclerView adapter that lists local contacts, each with an invite button. Tapping the button
 * opens a popup of the contact's phone numbers and e-mail addresses, and picking one starts an SMS
 * or e-mail invite. sourceItems holds the full list given to swapItems, and showingItems holds
 * what is displayed. showingItems is reset to the full list on every swap and replaced by
 * ContactsFilter results after each query. swapItems and the filter's copy step both lock
 * sourceItems, because Android runs performFiltering on a worker thread and publishResults on the
 * main thread.
 */
package com.pellevik.android.profile.crew;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.model.LocalContact;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter
        extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder>
        implements PopupMenu.OnMenuItemClickListener, Filterable {
    private final Context context;
    private final LayoutInflater inflater;

    private final List<LocalContact> sourceItems;
    private final List<LocalContact> showingItems;

    /**
     * Offset between adapter positions and showingItems indexes: getItemCount adds it and
     * getContactItem subtracts it; at 0 they coincide.
     */
    private int headerCount = 0;

    /**
     * Created on first getFilter call and reused afterwards.
     */
    private ContactsFilter filter;

    public ContactsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        sourceItems = new ArrayList<>();
        showingItems = new ArrayList<>();
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(
                R.layout.item_invite_contacts,
                parent,
                false
        );

        return new ContactsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder holder, int position) {
        holder.bind(getContactItem(position));
    }

    @Override
    public int getItemCount() {
        return showingItems.size() + headerCount;
    }

    private LocalContact getContactItem(int position) {
        return showingItems.get(position - headerCount);
    }

    /**
     * Replaces the full list and clears any active filter, so a previous search result is not kept
     * after new data arrives.
     */
    public void swapItems(List<LocalContact> items) {
        synchronized (sourceItems) {
            sourceItems.clear();

            sourceItems.addAll(items);
        }

        resetFilteredData();

        notifyDataSetChanged();
    }

    private void resetFilteredData() {
        showingItems.clear();

        showingItems.addAll(sourceItems);
    }

    /**
     * A contact with neither phones nor e-mails gets an alert instead of an empty popup.
     */
    private void showMenu(LocalContact item, View view) {
        List<String> phones = item.getPhones();
        List<String> emails = item.getMailboxes();

        if (phones.isEmpty() && emails.isEmpty()) {
            AlertUtil.show(R.string.no_contact_title, R.string.no_contact_body);
        } else {
            PopupMenu popup = new PopupMenu(context, view);
            popup.setOnMenuItemClickListener(this);
            Menu menu = popup.getMenu();

            int index = 0;

            // Group 0 holds phone numbers, group 1 e-mail addresses.
            for (String phone : phones) {
                menu.add(0, index, 0, phone);
                index++;
            }

            for (String email : emails) {
                menu.add(1, index, 0, email);
                index++;
            }

            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu title is the raw address or number, so it is passed straight on as the
        // recipient.
        if (item.getGroupId() == 1) {
            sendEmail(item.getTitle().toString());
        } else {
            sendText(item.getTitle().toString());
        }

        return false;
    }

    private void sendEmail(String emailAddress) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail; a missing handler
        // is logged instead of crashing.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "You should join Crowdline");
        emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                Html.fromHtml("You can join and download the app at <a href=\"http://www.crowdline.example\">Crowdline.example</a>.")
        );

        try {
            context.startActivity(Intent.createChooser(emailIntent, "Crowdline Invite"));
        } catch (android.content.ActivityNotFoundException ex) {
            DebugUtil.logError(ex);
        }
    }

    private void sendText(String number) {
        // Opens the default SMS app for this number with a prefilled body that carries the current
        // user's invite link.
        Uri smsUri = Uri.parse("sms:" + number);

        Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
        smsIntent.putExtra("sms_body", "You should join Crowdline: " + AppSettings.getInstance().currentUser.textInviteLink);
        try {
            context.startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            DebugUtil.logError(ex);
        }
    }

    class ContactsViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView contactAvatar;
        private TextView contactName;
        private Button inviteButton;

        private ContactsViewHolder(View itemView) {
            super(itemView);

            contactAvatar = (SimpleDraweeView) itemView.findViewById(R.id.contact_avatar);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            inviteButton = (Button) itemView.findViewById(R.id.invite_contact);
        }

        private void bind(final LocalContact item) {
            // On a null item the holder keeps whatever name and listener it had before.
            if (item == null) {
                return;
            }

            contactName.setText(item.getName());

            // The listener captures the item bound at this moment, so the popup always shows that
            // contact's addresses.
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(item, view);
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactsFilter();
        }

        return filter;
    }

    private class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() > 0) {
                // Matching is a case-insensitive substring test on the name; for example, "an"
                // matches "Joanna" and "ANDY". Null or blank names never match a non-empty query.
                String searchStr = constraint.toString().toLowerCase();

                List<LocalContact> items;
                synchronized (sourceItems) {
                    // Filtering works on a snapshot, so a concurrent swapItems cannot change the
                    // list during the loop.
                    items = new ArrayList<>(sourceItems);
                }

                int count = items.size();
                final List<LocalContact> filtered = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    LocalContact item = items.get(i);

                    String name = item.getName();

                    if (name != null && !name.trim().isEmpty()) {
                        name = name.toLowerCase();

                        if (name.contains(searchStr)) {
                            filtered.add(item);
                        }
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            } else {
                // An empty or null query restores the full list.
                results.values = sourceItems;
                results.count = sourceItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Runs on the main thread, so showingItems is replaced and the adapter notified
            // together with no interleaving binds.
            showingItems.clear();

            showingItems.addAll((List<LocalContact>) results.values);

            notifyDataSetChanged();
        }
    }
}
