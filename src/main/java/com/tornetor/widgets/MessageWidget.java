/*
 * Builds the chat-bubble view for one Message, choosing the background and padding by direction
 * and a child layout by message type. Voicemails get an AudioPlayerWidget pointed at the voicemail
 * URL. Call entries show a duration or a missed-call note, and a tap opens a dialog offering to
 * call the thread's first contact. Texts show their text plus attachments. Unsent messages preview
 * a local attachment and open it with a view intent, while sent ones load image thumbnails through
 * a shared Picasso with an OkHttp cache and hand downloads to OnClickDownloader.
 */
package com.tornetor.widgets;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Attachment;
import com.tornetor.models.Message;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.ui.NavActivity;
import com.tornetor.util.Format;
import com.tornetor.util.IOUtils;
import com.tornetor.util.OnClickDownloader;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MessageWidget extends FrameLayout {
    /**
     * Fixed at construction; init and every click handler read from it.
     */
    private Message mMessage;
    /**
     * Appended to each remote attachment URL so the server returns a 400-pixel-high JPEG thumbnail
     * at quality 35 rather than the full file.
     */
    private static final String THUMBNAIL_URL = "/convert?h=400&format=jpg&quality=35";
    public static final String TAG = "MessageWidget";
    /**
     * Height limit in pixels for local previews, matching the thumbnail height requested from the
     * server.
     */
    private static final int SIZE = 400;
    /**
     * Shared Picasso instance for attachment thumbnails, built once on first use.
     */
    private static Picasso sPicasso;

    public MessageWidget(Context context, Message message) {
        super(context);
        mMessage = message;
        init(context);
    }

    private void init(Context context) {
        if (mMessage.isInbound()) {
            setBackgroundResource(R.drawable.bg_msg_green);
            // Padding is in raw pixels; the larger side padding sits on the right for inbound
            // bubbles and on the left for outbound ones.
            setPadding(2, 1, 18, 3);
        } else {
            setBackgroundResource(R.drawable.bg_msg_white);
            setPadding(17, 1, 2, 4);
        }

        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        // Message types: 1 voicemail, 2 placed call, 3 text, 4 received call, 5 missed call
        switch (mMessage.getType()) {
            case Message.VOICEMAIL: {
                view = getVoicemailLayout(inflater);
                break;
            }
            case Message.PLACED_CALL: {
                view = getPlacedCallLayout(inflater, context);
                break;
            }
            case Message.TEXT: {
                view = getTextMessageLayout(inflater, context);
                break;
            }
            case Message.RECEIVED_CALL: {
                view = getReceivedCallLayout(inflater, context);
                break;
            }
            case Message.MISSED_CALL: {
                view = getMissedCallLayout(inflater, context);
                break;
            }
            // Unknown types leave view null, so the bubble keeps its background with no content.
            default:
                break;
        }

        if (view != null) {
            addView(view);
        }
    }

    /**
     * Only the URL is set here; the player loads it when the user taps play.
     */
    private LinearLayout getVoicemailLayout(LayoutInflater inflater) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.widgets_message_voicemail, null, false);
        ((TextView) layout.findViewById(R.id.text)).setText(mMessage.getText());
        ((AudioPlayerWidget) layout.findViewById(R.id.audio_player)).setUrl(mMessage.getVoicemailUrl());

        return layout;
    }

    private LinearLayout getPlacedCallLayout(LayoutInflater inflater, final Context context) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.widgets_message_placed_call, null, false);
        ((TextView) layout.findViewById(R.id.duration)).setText(Format.duration(mMessage.getCallDuration()));
        showCallbackDialog(context, layout, "Call to ");

        return layout;
    }

    /**
     * Unsent messages read one local attachment from the message itself, while sent ones read
     * attachments from the database cursor and strip the attachment link from the text. In both
     * paths images go into the layout's image view and other files become added rows.
     */
    private LinearLayout getTextMessageLayout(final LayoutInflater inflater, final Context context) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.widgets_message_text, null, false);
        TextView tv = (TextView) layout.findViewById(R.id.text);
        tv.setGravity(mMessage.isInbound() ? Gravity.RIGHT : Gravity.LEFT);

        String text = mMessage.getText();

        if (mMessage.hasAttachments()) {

            if (mMessage.isUnsent()) {
                // Unsent attachments still point at local content, so they are previewed and
                // opened from that URI instead of being downloaded.
                Attachment attachment = mMessage.getFakeAttachment();

                if (attachment.isImage()) {
                    ImageView image;

                    image = (ImageView) layout.findViewById(R.id.image);
                    setPreviewImage(context, attachment, image);
                    image.setVisibility(VISIBLE);
                    image.setOnClickListener(new OnClickViewer((NavActivity) context, attachment));

                } else {
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.widget_message_attachment, null, false);
                    final TextView tvName = (TextView) ll.findViewById(R.id.attachment_name);
                    // Only letters, digits and dots survive: "my file (1).pdf" is shown as
                    // "myfile1.pdf".
                    tvName.setText(attachment.getName().replaceAll("[^A-Za-z0-9.]", ""));
                    tvName.setTextColor(getResources().getColor(R.color.lightest_gray));
                    final ImageView icon = (ImageView) ll.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.ic_attachment_circle_gray);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    ll.setOnClickListener(new OnClickViewer((NavActivity) context, attachment));

                    layout.addView(ll);
                }

            } else {

                text = text.split("File: http://")[0];
                Cursor cursor = null;
                try {
                    cursor = mMessage.getAttachmentsCursor(context);

                    // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop
                    // body never runs.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final Attachment attachment = new Attachment(cursor);

                        if (attachment.isImage()) {
                            final ImageView image = (ImageView) layout.findViewById(R.id.image);
                            getWithPicasso(context, attachment, image);

                            final View v = layout.findViewById(R.id.image);
                            v.setVisibility(View.VISIBLE);
                            
                            // Tapping hands the URL, name, an image MIME type, an OkHttp client
                            // and the private attachments directory to OnClickDownloader.
                            v.setOnClickListener(new OnClickDownloader((NavActivity) context,
                                attachment.getUrl(), attachment.getName(), "image/*", 
                                OnClickDownloader.getOkHttpClient(context), 
                                getAttachmentsDir(context)));

                        } else {
                            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.widget_message_attachment, null, false);
                            ((TextView) ll.findViewById(R.id.attachment_name)).setText(attachment.getName());
                            ll.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

                            ll.setOnClickListener(new OnClickDownloader((NavActivity) context,
                                attachment.getUrl(), attachment.getName(), attachment.getType(), 
                                OnClickDownloader.getOkHttpClient(context), 
                                getAttachmentsDir(context)));

                            layout.addView(ll);
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    // Closing happens in finally, so the cursor is released even when reading an
                    // attachment throws.
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }
        }

        tv.setText(text.trim());

        if (mMessage.isUnsent()) {
            tv.setTextColor(context.getResources().getColor(R.color.medium_gray));
        }

        // The text view is hidden when nothing but whitespace remains, as with an attachment-only
        // message.
        if (text.trim().equals("")) {
            tv.setVisibility(View.GONE);
        }

        return layout;
    }

    private LinearLayout getReceivedCallLayout(LayoutInflater inflater, final Context context) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.widgets_message_received_call, null, false);
        showCallbackDialog(context, layout, "Call from ");
        ((TextView) layout.findViewById(R.id.duration)).setText(Format.duration(mMessage.getCallDuration()));

        return layout;
    }

    private LinearLayout getMissedCallLayout(LayoutInflater inflater, final Context context) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.widgets_message_missed_call, null, false);
        ((TextView) layout.findViewById(R.id.message)).setText(mMessage.getText().contains("out of minutes") ?
            context.getString(R.string.message_missed_call_entitlements) :
            context.getString(R.string.message_missed_call));
        showCallbackDialog(context, layout, "Missed call from ");

        return layout;
    }

    /**
     * Only installs a click listener; the thread and contact are looked up from the database at
     * tap time, and a missing thread prints a stack trace and shows nothing. The title uses the
     * formatted number when the contact name is "[No Name]", and the shown dialog is stored in the
     * activity's mDialog.
     */
    private void showCallbackDialog(final Context context, final LinearLayout layout, final String title)
    {
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    com.tornetor.models.Thread t = com.tornetor.models.Thread.get(context, mMessage.getThreadId(),
                        DatabaseHelper.getInstance(context));
                    final com.tornetor.models.Thread.Contact contact = t.getContacts().get(0);

                    final NavActivity activity = (NavActivity) context;

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                    dialog
                        .setTitle(title +
                            (contact.name.equals("[No Name]") ? Format.phoneNumber(contact.number) : contact.name))
                        .setMessage(Format.mediumDateTime(mMessage.getDate()))
                        .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                NavActivity.call(activity, contact.number);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                    activity.mDialog = dialog.show();
                } catch (NoSuchRecordError e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decodes the local content URI into a faint preview at alpha 75 of 255. An image taller than
     * SIZE is scaled by its aspect ratio: 800 by 1200 gives ratio 1.5, so a 266 by 400 thumbnail
     * and an image view of the same size. Open and read failures are logged and leave the view
     * empty, and the stream is always closed.
     */
    private void setPreviewImage(Context context, Attachment attachment, ImageView imageView) {
        InputStream in = null;
        try {
            ContentResolver cr = context.getContentResolver();
            in = cr.openInputStream(Uri.parse(attachment.getUrl()));
            Drawable d = Drawable.createFromStream(in, attachment.getUrl());
            if (d != null) {
                if (d.getIntrinsicHeight() > SIZE) {
                    float ratio = (float) d.getIntrinsicHeight() / d.getIntrinsicWidth();
                    int newWidth = (int)(SIZE / ratio);
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        Uri.parse(attachment.getUrl()));
                    d = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bmp, newWidth, SIZE));
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, SIZE));
                }
                d.setAlpha(75);
                imageView.setImageDrawable(d);
            }
        } catch (FileNotFoundException e) {
            Logger.getInstance().logW(TAG, e.toString());
        } catch (IOException e) {
            Logger.getInstance().logW(TAG, e.toString());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Opens the attachment in whatever app handles its URI and MIME type; with no such app the
     * failure is only logged. The activity's dialog is cleared either way.
     */
    private class OnClickViewer implements OnClickListener {
        private Attachment attachment;
        private NavActivity activity;

        public OnClickViewer(NavActivity _activity, Attachment _attachment) {
            activity = _activity;
            attachment = _attachment;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setDataAndType(Uri.parse(attachment.getUrl()), attachment.getType());
            intent.setAction(Intent.ACTION_VIEW);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.getInstance().logE(TAG, e.toString());
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.clearDialog();
                }
            });
        }
    }

    /**
     * The first call builds the shared Picasso on the application context, with an OkHttp client
     * carrying the app's request interceptor and a 10 MiB (10,485,760-byte) disk cache under the
     * external cache's "attachments" folder. If the cache cannot be created, the error is printed
     * and the client is used without it.
     */
    private void getWithPicasso( Context context, Attachment attachment, ImageView imageView) {
    	
    	if (sPicasso == null) {
    	OkHttpClient client = new OkHttpClient();
    	client.interceptors().add(((Application)context.getApplicationContext()).
            getComponent().torneTorRequestInterceptor());
    	
    	File cacheDir = new File(context.getApplicationContext().getExternalCacheDir(), "attachments");
    	
    	try {
            client.setCache(new Cache(cacheDir, 10 * 1024 * 1024));
        } 
    	catch (IOException e) { e.printStackTrace(); }
    	
    	sPicasso = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttpDownloader(client)).build();
    	}
    	
        // Each load requests the thumbnail form of the URL, shows a loading placeholder and an
        // error icon on failure, and skips the fade-in.
        sPicasso.load(attachment.getUrl() + THUMBNAIL_URL).
            placeholder(R.drawable.ic_loading_circle).
            error(R.drawable.ic_form_error).noFade().into(imageView);
    }

    /**
     * Returns the "attachments" folder in internal app storage, creating that single directory
     * level when it is absent.
     */
    private File getAttachmentsDir(Context context) {
        File parentDir = context.getFilesDir();
        File dir = new File(parentDir, "attachments");
        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }
}
