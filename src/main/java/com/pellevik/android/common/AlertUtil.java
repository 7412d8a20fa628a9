/*
 * Builds dialogs from the custom alert, alert_confirm and blocked layouts. The show methods
 * display at once through MainActivity.getInstance() and silently do nothing when it returns null
 * or a destroyed activity; the create methods take a caller's Activity and return an AlertDialog
 * that is not yet shown. Most overloads only fill in defaults and pass on to a full version: the
 * shows to the six-argument show, the createAlertDialog variants to the five- or seven-argument
 * builders. The two families differ on clicks: show leaves dismissal to a given listener, while
 * createAlertDialog always dismisses after calling it.
 */
package com.pellevik.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;

public class AlertUtil {

    public static void show(int title, int message)
    {
        // Uses the alert_ok string as the only button title.
        show(title, message, R.string.alert_ok);
    }

    public static void show(int title, int message, int buttonTitle)
    {
        // The check is needed here too, because the resource lookups below need a live activity
        // before the string overload repeats the check.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null || mainActivity.isDestroyed()) {
            return;
        }
        show(mainActivity.getResources().getString(title),
             mainActivity.getResources().getString(message),
             mainActivity.getResources().getString(buttonTitle));
    }

    public static void show(String title, String message)
    {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null || mainActivity.isDestroyed()) {
            return;
        }
        show(title, message, mainActivity.getResources().getString(R.string.alert_ok));
    }

    public static void show(String title, String message, String buttonTitle)
    {
        // Null listeners and no second title give a single button that only dismisses.
        show(title, message, buttonTitle, null, null, null);
    }

    public static void show(String title, String message, String buttonTitle, DialogInterface.OnClickListener positiveListener)
    {
        show(title, message, buttonTitle, positiveListener, null, null);
    }

    /**
     * With a listener given, a button calls it with the dialog and 0 or 1 and leaves the dialog
     * open, so the listener must dismiss it; without one, the button just dismisses. A null
     * buttonTitle2 hides the second button and the spacer between the buttons.
     */
    public static void show(String title, String message, String buttonTitle1, DialogInterface.OnClickListener positiveListener, String buttonTitle2, DialogInterface.OnClickListener negativeListener)
    {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null || mainActivity.isDestroyed()) {
            return;
        }
        // The dialog is created before its view is inflated so that the button listeners below can
        // capture it and pass it to the callbacks.
        AlertDialog alert = new AlertDialog.Builder(mainActivity).create();
        View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.alert, null);
        // A null title hides the title view rather than showing empty text.
        if (title != null)
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
        else
            dialogView.findViewById(R.id.alert_title).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.alert_message)).setText(message);
        Button button1 = (Button) dialogView.findViewById(R.id.alert_button_1);
        button1.setText(buttonTitle1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveListener != null)
                    positiveListener.onClick(alert, 0);
                else
                    alert.dismiss();
            }
        });
        Button button2 = (Button) dialogView.findViewById(R.id.alert_button_2);
        if (buttonTitle2 != null) {
            button2.setText(buttonTitle2);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeListener != null)
                        negativeListener.onClick(alert, 1);
                    else
                        alert.dismiss();
                }
            });
        } else {
            button2.setVisibility(View.GONE);
            dialogView.findViewById(R.id.alert_spacer).setVisibility(View.GONE);
        }

        // The custom view is attached before show so that it replaces the default dialog content.
        alert.setView(dialogView);
        alert.show();
    }

    public static void showBlocked()
    {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null || mainActivity.isDestroyed()) {
            return;
        }
        final AlertDialog alert = new AlertDialog.Builder(mainActivity).create();
        View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.blocked, null);
        // The WebView only shows a static page: script, zoom controls and scroll bars are all
        // turned off.
        WebView webView = (WebView) dialogView.findViewById(R.id.blocked_webview);

        // 0xffffff has zero alpha bits, so the WebView's own background is transparent and the
        // white comes from the page body's style.
        webView.setBackgroundColor(0xffffff);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setDisplayZoomControls(false);
        // The page fills the viewport with the bundled GIF as a centred background scaled to
        // cover, on a white body with no margin or padding.
        String data = "<html><head><meta name=\"viewport\"" +
                " content=\"width=device-width,initial-scale=1\" /></head><body " +
                "style=\"padding:0;margin:0;background-color:#ffffff;";
        data += "background-image:url('file://";
        data += "/android_asset/gumby-blocks-basketball-shot.gif";
        data += "');background-position:center center;background-repeat:no-repeat;background-attachment:fixed;background-size:cover;";
        data += "\"></body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);

        // The message fades from transparent to opaque over 500 ms after a 500 ms delay, so it is
        // fully visible about one second after the dialog is drawn.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setStartOffset(500);
        fadeIn.setDuration(500);
        dialogView.findViewById(R.id.blocked_message).setAnimation(fadeIn);

        // The OK button takes no callback and only dismisses.
        Button okButton = (Button) dialogView.findViewById(R.id.button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.setView(dialogView);
        alert.show();
    }

    /**
     * Resolves both ids from the activity's resources; the returned dialog has one OK button that
     * only dismisses.
     */
    public static AlertDialog createAlertDialog(Activity activity, int titleId, int messageId)
    {
        Resources resources = activity.getResources();
        return createAlertDialog(activity, resources.getString(titleId), resources.getString(messageId));
    }

    public static AlertDialog createAlertDialog(Activity activity, String title, String message)
    {
        return createAlertDialog(activity, title, message, activity.getResources().getString(R.string.alert_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Creates an alert dialog with the specified title, message and buttons text.
     * The dialog will not be shown, instead the created dialog will be returned.
     *
     * @param title Title of the dialog.
     * @param message Message of the dialog.
     * @param buttonTitle1 The String that will be contained in the positiveListener's button view.
     * @param positiveListener Called when click occurs on the button whose text is "buttonTitle1". This is optional and may be null.
     * @return The created dialog.
     */
    public static AlertDialog createAlertDialog(Activity activity, String title, String message, String buttonTitle1, DialogInterface.OnClickListener positiveListener)
    {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.alert, null);
        if (title != null)
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
        else
            dialogView.findViewById(R.id.alert_title).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.alert_message)).setText(message);

        //We only need a single button.  We've set up the alertdialog layout with two-button support,
        //so let's just GONE the second button, and the spacer.
        Button button1 = (Button) dialogView.findViewById(R.id.alert_button_1);
        button1.setText(buttonTitle1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs first, and the dialog is then always dismissed, so a listener
                // need not close it.
                if (positiveListener != null)
                    positiveListener.onClick(alert, 0);

                alert.dismiss();
            }
        });

        Button button2 = (Button) dialogView.findViewById(R.id.alert_button_2);
        button2.setVisibility(View.GONE);
        dialogView.findViewById(R.id.alert_spacer).setVisibility(View.GONE);

        alert.setView(dialogView);

        return alert;
    }

    /**
     * Builds an unshown confirmation dialog whose delete button starts disabled in the muted
     * colour. Delete calls buttonListener with 0 and leaves closing to it, or dismisses when the
     * listener is null; cancel always just dismisses.
     */
    public static AlertDialog createDeleteAccountDialog(Activity activity, DialogInterface.OnClickListener buttonListener) {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.alert_confirm, null);

        CheckBox confirmationCheckBox = (CheckBox)dialogView.findViewById(R.id.checkbox_confirm);
        Button deleteButton = (Button) dialogView.findViewById(R.id.alert_button_1);
        deleteButton.setTextColor(0xff8b8b8b);
        deleteButton.setEnabled(false);

        Button cancelButton = (Button) dialogView.findViewById(R.id.alert_button_2);
        deleteButton.setOnClickListener(view -> {
            if (buttonListener != null) {
                buttonListener.onClick(alert, 0);
            } else {
                alert.dismiss();
            }
        });
        cancelButton.setOnClickListener(view -> {
            alert.dismiss();
        });
        // Checking enables the button and switches its colour; unchecking restores both the
        // disabled state and the muted colour, so the button always follows the checkbox.
        confirmationCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                deleteButton.setTextColor(0xffce442b);
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setTextColor(0xff8b8b8b);
                deleteButton.setEnabled(false);
            }
        });
        alert.setView(dialogView);

        return alert;
    }

    // show a modal alert that displays a message only; do not give the option to dismiss it
    public static AlertDialog createNoButtonDialog(Activity activity, String title, String message)
    {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.alert, null);

        ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
        ((TextView) dialogView.findViewById(R.id.alert_message)).setText(message);
        // The whole button row is hidden, so the caller must dismiss the returned dialog in code;
        // the title view stays visible even for a null title.
        dialogView.findViewById(R.id.button_layout).setVisibility(View.GONE);
        alert.setView(dialogView);

        return alert;
    }

    /**
     * Creates an alert dialog with the specified title, message and buttons text.
     * The dialog will not be shown, instead the created dialog will be returned.
     *
     * @param title Title of the dialog.
     * @param message Message of the dialog.
     * @param buttonTitle1 The String that will be contained in the positiveListener's button view.
     * @param positiveListener Called when click occurs on the button whose text is "buttonTitle1". This is optional and may be null.
     * @param buttonTitle2 The String that will be contained in the negativeListener's button view.
     * @param negativeListener Called when click occurs on the button whose text is "buttonTitle2".  This is optional and may be null.
     * @return The created dialog.
     */
    public static AlertDialog createAlertDialog(Activity activity, String title, String message, String buttonTitle1, DialogInterface.OnClickListener positiveListener, String buttonTitle2, DialogInterface.OnClickListener negativeListener)
    {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.alert, null);
        if (title != null)
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(title);
        else
            dialogView.findViewById(R.id.alert_title).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.alert_message)).setText(message);

        Button button1 = (Button) dialogView.findViewById(R.id.alert_button_1);
        button1.setText(buttonTitle1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button calls its listener with 0 or 1 and then dismisses. The second button
                // is always visible and gets buttonTitle2 as given.
                if (positiveListener != null)
                    positiveListener.onClick(alert, 0);

                alert.dismiss();
            }
        });

        Button button2 = (Button) dialogView.findViewById(R.id.alert_button_2);
        button2.setText(buttonTitle2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeListener != null)
                    negativeListener.onClick(alert, 1);

                alert.dismiss();
            }
        });

        alert.setView(dialogView);

        return alert;
    }

    public static AlertDialog createAlertDialog(Activity activity, int titleId, int messageId, int positiveId, DialogInterface.OnClickListener positiveListener,
                                                int negativeId, DialogInterface.OnClickListener negativeListener)
    {
        // All four ids are resolved from the activity's resources before delegating, so each must
        // name a string resource.
        Resources resources = activity.getResources();
        return createAlertDialog(activity, resources.getString(titleId), resources.getString(messageId), resources.getString(positiveId), positiveListener,
                resources.getString(negativeId), negativeListener);
    }
}
