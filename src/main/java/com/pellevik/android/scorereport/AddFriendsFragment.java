/*
 * Shows an invite screen whose only wired control is a close button that pops the fragment off the
 * back stack under the same tag used to show it. Given a contact lookup key, loadPhoneAndEmail
 * reads that contact's email and phone rows from the contacts data table. It shows an alert if
 * there are none, or otherwise a popup menu with phones in group 0 and emails in group 1. Picking
 * an item starts an email chooser or an SMS app with a prefilled invite, and the navigation bar is
 * hidden while this screen is up.
 */
package com.pellevik.android.scorereport;

import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.main.NavigationBarInfo;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsFragment extends ListFragment
        implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, NavigationBarInfo.Provider {

    /**
     * The "score-report-invite" tag must match the one goBack pops, or closing would not remove
     * this fragment.
     */
    public static void show() {
        MainActivity.getInstance().showFragment(new AddFriendsFragment(), true, "score-report-invite", true);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // attachToRoot is false because the fragment hands the view back to the framework, which
        // adds it to the container itself.
        View view = inflater.inflate(R.layout.score_report_invite, container, false);
        View close = view.findViewById(R.id.close_button);
        close.setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // getListView only works once the view exists, which is why this runs here rather than in
        // onCreate; both scroll callbacks are empty.
        ListView listView = getListView();
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void loadPhoneAndEmail(String lookupKey, View anchor) {
        ContentResolver cr = MainActivity.getInstance().getContentResolver();
        // Rows are limited to this contact and to the two MIME types, and sorted by MIME type so
        // each kind comes back together; column 1 is the MIME type and column 2 the address or
        // number.
        Cursor pCur = cr.query(Data.CONTENT_URI,
                new String[]{Data._ID, Data.MIMETYPE, Data.DATA1},
                Data.LOOKUP_KEY + " = ? AND (" + Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "'"
                        + " OR " + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "')",
                new String[]{lookupKey}, Data.MIMETYPE);

        List<String> phones = new ArrayList<>(3);
        List<String> emails = new ArrayList<>(3);
        try {
            if (pCur.getCount() > 0) {
                while (pCur.moveToNext()) {
                    String mimeType = pCur.getString(1);
                    // Any row that is not an email is taken as a phone, which holds because the
                    // query admits only those two types.
                    if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                        String email = pCur.getString(2);
                        // Null or empty values are dropped, so a contact whose rows are all blank
                        // ends with both lists empty and gets the alert.
                        if (email != null && !email.isEmpty()) {
                            emails.add(email);
                        }
                    } else {
                        String phone = pCur.getString(2);
                        if (phone != null && !phone.isEmpty()) {
                            phones.add(phone);
                        }
                    }
                }
            }
        } finally {
            // The cursor is closed once both lists are built.
            pCur.close();
        }
        if (phones.size() == 0 && emails.size() == 0) {
            AlertUtil.show(R.string.no_contact_title, R.string.no_contact_body);
        } else {
            PopupMenu popup = new PopupMenu(MainActivity.getInstance(), anchor);
            popup.setOnMenuItemClickListener(this);
            Menu menu = popup.getMenu();
            // Phones get ids 0, 1, … and emails start at 100; for example two phones and one email
            // give ids 0 and 1 in group 0 and 100 in group 1, but only the group id decides the
            // action.
            int index = 0;
            for (String phone : phones) {
                menu.add(0, index++, 0, phone);
            }
            index = 100;
            for (String email : emails) {
                menu.add(1, index++, 0, email);
            }
            popup.show();
        }
    }

    /*
     * Click listener for the popup menu
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The item title is the address or number itself, so no lookup is needed.
        if (item.getGroupId() == 1) {
            sendEmail(item.getTitle().toString());
        } else {
            sendText(item.getTitle().toString());
        }
        return true;
    }

    private void sendEmail(String email) {
        // The message/rfc822 type narrows the chooser to apps that handle email, and EXTRA_EMAIL
        // must be a String array even for one recipient.
        Intent email2 = new Intent(android.content.Intent.ACTION_SEND);
        email2.setType("message/rfc822");
        email2.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        email2.putExtra(android.content.Intent.EXTRA_SUBJECT, "You should join Rallyfan");
        email2.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml("You can join and download the app at <a href=\"http://www.rallyfan.example\">Rallyfan.example.</a>"));
        try {
            // A missing handler is only logged, so the user sees nothing happen.
            startActivity(Intent.createChooser(email2, "Rallyfan Invite"));
        } catch (ActivityNotFoundException ex) {
            DebugUtil.logError(ex);
        }
    }

    private void sendText(String phone) {
        // The number goes in the sms: URI, and the body uses the "sms_body" extra read by
        // messaging apps; currentUser must be non-null here.
        Uri uri = Uri.parse("sms:" + phone);
        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
        intent2.putExtra("sms_body", "You should join Rallyfan: " + AppSettings.getInstance().currentUser.textInviteLink);
        try {
            startActivity(intent2);
        } catch (ActivityNotFoundException ex) {
            DebugUtil.logError(ex);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    private void goBack() {
        MainActivity.getInstance().pop("score-report-invite");
    }

    @Override
    public void onClick(View v) {
        goBack();
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Returning false keeps the navigation bar hidden while this fragment is shown.
        return new NavigationBarInfo() {
            @Override
            public boolean showNavigationBar() {
                return false;
            }
        };
    }
}
