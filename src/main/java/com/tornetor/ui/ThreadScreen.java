/*
 * Shows one message thread. The screen object carries the thread id and builds a Dagger component
 * whose module creates a Presenter for that id, and ThreadView is injected through that component.
 * In onLoad the Presenter loads the thread from the local database, starts a background network
 * fetch that raises DATA_CHANGED, and rebinds the message list on that event or on sync events
 * until onSave unregisters the listeners. Sending text or an attachment first appends a local
 * placeholder message so the list changes at once, then calls the thread's send; its callbacks
 * rebind on success and restore the typed text on failure. The options and context menus drive the
 * call, edit, block, delete, copy and forward actions, and the context menu acts on the message
 * last long-pressed in ThreadAdapter.
 */
package com.tornetor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.apptentive.android.sdk.Apptentive;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.activities.EditContactActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Attachment;
import com.tornetor.models.Contact;
import com.tornetor.models.Message;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserSettings;
import com.tornetor.services.GcmIntentService;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.HandlesActivityResults;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.HandlesPermissionsResults;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.FilePickerUtils;
import com.tornetor.util.Format;
import com.tornetor.util.LocalImageHandler;
import com.tornetor.widgets.MessageWidget;

import dagger.Provides;

import flow.Flow;

import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_thread)
public class ThreadScreen extends Paths.ThreadPath implements ScreenComponentFactory<TorneTorUserComponent> {

	private static final String TAG = "ThreadScreen";

	@Expose
	private String title;

	public ThreadScreen(String threadId) {
		super(threadId);
	}

	@Override
	public String getTitle() {
		// The title is looked up once and cached, so later calls return the cached value even if
		// the thread's title changes in the database.
		if (title == null) {
			try {
				title = com.tornetor.models.Thread.get(
						Application.getContext(),
						threadId,
						DatabaseHelper.getInstance(Application.getContext()))
						.getTitle(Application.getContext());

			} catch (NoSuchRecordError e) {
				// A missing thread record is logged and replaced by the generic thread title
				// string, which is then cached like a real title.
				Logger.getInstance().logW(TAG, "NoSuchRecordError getting title for thread: " + threadId);
				title = Application.getContext().getString(R.string.thread_title);
			}
		}

		return title;
	}

	String getThreadId() {
		return threadId;
	}

	@Override
	public Object createComponent(final TorneTorUserComponent baseComponent) {
		// Each call builds a new component from the user component and a fresh ThreadModule, and
		// that module reads threadId from this screen instance.
		return DaggerThreadScreen_Component.builder()
										   .torneTorUserComponent(baseComponent)
										   .threadModule(new ThreadModule())
										   .build();
	}

	/**
	 * An inner (non-static) class, so providePresenter can read the enclosing screen's threadId;
	 * it must therefore be created from a ThreadScreen instance, as createComponent does.
	 */
	@dagger.Module
	public class ThreadModule {

		public static final String TAG = "ThreadModule";

		@Provides
        Presenter providePresenter(final Application application, final Logger logger,
                                   final UserSettings userSettings) {
        // The database helper comes from DatabaseHelper.getInstance rather than from the graph,
        // and the thread id comes from the enclosing screen.
        return new Presenter(
				application,
				logger,
				userSettings,
				DatabaseHelper.getInstance(application),
				threadId);
    }
	}

	@dagger.Component(
			dependencies = TorneTorUserComponent.class,
			modules = ThreadModule.class)
	public interface Component {
		/**
		 * ThreadView is the only type this component injects.
		 */
		void inject(ThreadView threadView);
	}

	public static class Presenter extends BasePresenter<ThreadView>
			implements HandlesContextMenuClicks, AddsToOptionsMenu, HandlesActivityResults,
			HandlesPermissionsResults {

		private static final String TAG = "ThreadPresenter";

		/**
		 * The event name raised when fetchMessages finishes; startListening maps it to a rebind on
		 * the UI thread, and stopListening removes it.
		 */
		protected static final String DATA_CHANGED = "DataChanged";
		public static final int ATTACHMENT_DOWNLOAD_PERMISSION = 104;

		private Application application;

		private Logger logger;

        private UserSettings userSettings;

        private DatabaseHelper databaseHelper;

        private String threadId;

        /**
         * The attachment most recently picked in handleActivityResult, set before its upload
         * starts.
         */
        public Attachment lastAttachment;

		/**
		 * Null until fetchThread finds the record; while it is null, bindData shows a loading
		 * message.
		 */
		private com.tornetor.models.Thread thread;
		private ThreadAdapter threadAdapter;
		/**
		 * Created in bindData and handed to the current ThreadAdapter, so addFakeMessage appends
		 * to the same list the adapter reads.
		 */
		private ArrayList<Message> messageList;
		/**
		 * Set by a row's long-press listener and read when a context menu item is chosen; it keeps
		 * the last pressed message.
		 */
		private Message messageForContextMenu;


		@javax.inject.Inject
		Presenter(final Application application,
				  final Logger logger,
				  final UserSettings userSettings,
				  final DatabaseHelper databaseHelper,
				  final String threadId){
			this.application = application;
			this.logger = logger;
			this.userSettings = userSettings;
			this.databaseHelper = databaseHelper;
			this.threadId = threadId;
		}

		@Override
		protected void onLoad(final Bundle savedInstanceState) {
			super.onLoad(savedInstanceState);

			// Listeners are registered before fetchThread so that the DATA_CHANGED raised by its
			// background fetch always has a listener. bindData runs last and shows either the
			// loaded messages or a loading message.
			startListening();
			fetchThread();
			clearNotification();
			bindData();
		}

		@Override
		protected void onSave(final Bundle outState) {
			// Removes the four event listeners added in onLoad, so no rebind arrives after the
			// state is saved.
			stopListening();
			super.onSave(outState);
		}


		@Override
		void bindData() {
			// With no attached view there is nothing to bind; the next onLoad or event binds
			// again.
			if (getView() == null) {
				return;
			}

			if (this.thread == null) {
				showLoadingIfOnScreen(this.application.getString(R.string.loading));

			} else {
				// Each bind reloads the list from the database and sets a new adapter, replacing
				// the list that addFakeMessage appended placeholders to.
				messageList = this.thread.getMessageList(this.application, this.databaseHelper);
				threadAdapter = new ThreadAdapter(messageList);
				getView().setAdapter(threadAdapter);

				// Marking as read happens after every successful bind, on a worker thread.
				markAsRead();
			}
		}

		@Override
		public boolean onContextItemSelected(final MenuItem item) {
			// The message comes from the last long press, not from the menu item.
			Message m = this.messageForContextMenu;

			logger.log("Found messageForContextMenu as: " + m + " at: " + System.currentTimeMillis());

			switch (item.getItemId()) {
				case R.id.menu_delete:
					onClickDeleteMessage(m);
					break;
				case R.id.menu_copy:
					onClickCopyText(m.getText());
					break;
				case R.id.menu_forward:
					// Forwarding opens the compose screen filled with this message's text.
					Flow.get(getView()).set(new ComposeScreen(m.getText(), ""));
					break;
				default:
					return false;
			}

			return true;
		}

		@Override
		public Menu onCreateOptionsMenu(final Menu menu) {
			// Call, edit and block or unblock are offered only for a one-to-one thread, meaning
			// exactly one contact and no groups, and only when the full contact record resolves.
			if (this.thread != null && this.thread.getContacts().size() == 1 && this.thread
					.getGroups().size() == 0) {
				try {
					Contact contact = this.thread.getContacts().get(0)
					    .toFullContact(this.application, this.databaseHelper);

					if (contact != null) {
						MenuItem callItem = menu
						    .add(Menu.NONE, R.id.menu_call, Menu.NONE, this.application.getString(R.string.call));
						callItem.setIcon(R.drawable.ic_call_white_24dp).setShowAsAction(MenuItem
								.SHOW_AS_ACTION_IF_ROOM);

						menu.add(Menu.NONE, R.id.menu_edit, 1, this.application.getString(R.string.edit_contact));
						// The item follows the contact's screened flag; a successful onClickBlock
						// invalidates the menu, so this code runs again with the new state.
						if (contact.getIsScreened()) {
							menu.add(Menu.NONE, R.id.menu_unblock, 2, this.application.getString(R.string.unblock_contact));
						} else {
							menu.add(Menu.NONE, R.id.menu_block, 2, this.application.getString(R.string.block_contact));
						}
					}
				} catch (NoSuchRecordError e) {
					this.logger.logW(TAG, e.getMessage());
				}
			}

			// Thread delete is added in every case, ordered after the contact items (orders 1 and
			// 2).
			menu.add(Menu.NONE, R.id.menu_delete, 3, this.application.getString(R.string.thread_delete));

			return menu;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:
					onClickDeleteThread();
					break;
				case R.id.menu_block:
					onClickBlock(true);
					break;
				case R.id.menu_unblock:
					onClickBlock(false);
					break;
				case R.id.menu_call:
					// menu_call and menu_edit are added only for single-contact threads, so index
					// 0 is that contact.
					NavActivity.call(getNavActivity(), this.thread.getContacts().get(0).number);
					break;
				case R.id.menu_edit:
					EditContactActivity.start(getNavActivity(), this.thread.getContacts().get(0).id);
					break;
				default:
					return false;
			}

			return true;
		}

		@Override
		public boolean handleActivityResult(final int requestCode, final int resultCode,
																		final Intent data) {
			if (resultCode == Activity.RESULT_OK) {
				final String existingMessage;
                LocalImageHandler localImageHandler;
				// A gallery pick carries its Uri in the result intent, while a camera shot uses
				// the Uri kept in FilePickerDialog.mLastFileUri. Any other request code returns
				// false and is left to other handlers.
				if (requestCode == FilePickerUtils.GET_ATTACHMENT
						&& data.getData() != null) {
					localImageHandler = new LocalImageHandler(this.application, data.getData());
				} else if (requestCode ==
						FilePickerUtils.GET_CAMERA_ATTACHMENT) {
					localImageHandler =
							new LocalImageHandler(this.application,  FilePickerDialog.mLastFileUri);
				} else {
					return false;
				}

				// The typed text is saved and the box cleared, so the text can be sent with the
				// attachment or put back if the upload fails.
				if (getView() != null) {
					clearDialog();
                    existingMessage = getView().getMessageText();
					getView().setMessageText("");
				} else {
					existingMessage = "";
				}

                Uri fileUri = localImageHandler.getUri();
                String mimeType = localImageHandler.getMimeType();

				MatrixCursor cursor = null;
                try {
                    // A one-row cursor with the columns Attachment reads gives a local attachment
                    // with id 0 and message id 0; an unknown MIME type is stored as an empty
                    // string.
                    cursor = new MatrixCursor(
                            new String[]{"id", "url", "mimetype", "message_id", "filename"});
                    cursor.addRow(new Object[]{
                            0,
                            fileUri,
                            mimeType != null ? mimeType : "",
                            0,
                            localImageHandler.getFileName()
                        });
                    // The cursor is moved to its row before the Attachment constructor reads it,
                    // and the finally block closes it once the object is built.
                    cursor.moveToFirst();

                    lastAttachment = new Attachment(cursor);
                    // The placeholder shows the attachment at once with empty text; the real send
                    // waits for the upload.
                    addFakeMessage("", lastAttachment);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }

				// The upload runs on a worker thread, and its results reach the view only through
				// runOnUiThread or the send callbacks.
				new java.lang.Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject fileData = FilePickerUtils
								.uploadToFilePicker(fileUri, application);
						// A null result or an "error" response shows an error and puts the typed
						// text back. Only a response without an "error" key is sent.
						if (fileData == null || fileData.has("error")) {
							showError(
									application.getString(R.string.generic_error),
									application.getString(R.string.file_upload_error),
									userSettings);
							// If the activity is gone, the error is still shown but the text is
							// not restored.
							NavActivity activity = getNavActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (getView() != null) {
											getView().setMessageText(existingMessage);
										}
										bindData();
									}
								});
							}

						} else {
							// The upload response names the MIME type "type", while the send
							// payload uses "mimetype", so the key is renamed; a JSON failure is
							// only logged and the object is sent as it is.
							if (fileData.has("type")) {
								try {
									fileData.put("mimetype", fileData.optString("type", ""));
									fileData.remove("type");
								} catch (JSONException e) {
									logger.logW(TAG, e.toString());
								}
							}

							JSONArray jsonArray = new JSONArray().put(fileData);
							// The saved text goes out together with the single attachment object
							// in one message.
							send(existingMessage, jsonArray);
						}
					}
				}, "upload_attachment").start();

				// Returns true as soon as the upload starts, not when it finishes.
				return true;
			}

			return false;
		}

		@Override
		public boolean onRequestPermissionsResult(
				final int requestCode,
				final String[] permissions,
				final int[] grantResults) {

			// Only the storage request raised by onClickAttachment is handled here; other codes
			// return false.
			if (requestCode != R.id.storage_permission_attachment_request) {
				return false;
			}

			// An empty grantResults array, which the platform delivers when the request is
			// interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPersistentDialog(new FilePickerDialog());
			} else {
				// permission denied
				Toast.makeText(
						this.application,
						this.application.getString(R.string.permission_denied),
						Toast.LENGTH_LONG).show();
			}

			return true;
		}

		void onClickAttachment() {
			int requestCode = R.id.storage_permission_attachment_request;

			// Runtime permission requests apply only above API 22, and the answer returns through
			// onRequestPermissionsResult with the same request code. On older versions the
			// permission is granted at install, so the picker opens directly.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (getNavActivity() != null) {
					getNavActivity().requestPermissions(
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							requestCode);
				}
			} else {
                showPersistentDialog(new FilePickerDialog());
			}
		}

		void onClickSend(final ThreadView view) {
			// The placeholder appears first, then the real send. The text is read twice before the
			// box is cleared, so both calls see the same text.
			addFakeMessage(view.getMessageText(), null);
			send(view.getMessageText(), null);
			view.setMessageText("");
		}



		/**
		 * Needs thread to be non-null, which holds only after fetchThread has found the record.
		 */
		private void send(final String messageText, final JSONArray jsonArray) {
			this.thread.sendMessage(
					this.application,
					messageText,
					this.userSettings.getSignature(),
					jsonArray,
					new Callback<JsonObject>() {
						@Override
						public void success(JsonObject jsonObject, Response response) {
							// On success the list is rebound from the database, replacing the list
							// that held the placeholder.
							if (getView() != null) {
								Apptentive.engage(getNavActivity(), "sent_message");
								bindData();
							}
						}

						@Override
						public void failure(final RetrofitError error) {
							NavActivity activity = getNavActivity();
							if (activity == null) {
								return;
							}

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A failure puts the text back in the input so it can be sent
									// again, then shows the error and rebinds.
									getView().setMessageText(messageText);
									showApiError(error);
									bindData();
								}
							});
						}
					});
		}


		/**
		 * Builds a placeholder message through the same cursor constructor that real rows use:
		 * outgoing ("to"), dated now, flagged unsent, and with hasAttachments 1 when an attachment
		 * is passed. It appends to messageList, which bindData creates only once the thread is
		 * loaded, and sets a new adapter so the row shows at once.
		 */
		private void addFakeMessage(String messageText, final Attachment attachment) {
			Date now = new Date();

            MatrixCursor cursor = null;
            try {
				cursor = new MatrixCursor(new String[]{
									"id", "thread_id", "deleted", "unread", "isMissedCall",
									"isVoicemail", "isReceivedCall", "isPlacedCall",
									"messageHeight", "sent", "scheduled_at", "modified_at",
									"direction","shortlink","text", "callDuration", "voicemailUrl",
									"transcriptionStatus", "hasAttachments", "isUnsent"
							});

	            cursor.addRow(new Object[]{"0", this.threadId, 0, 0, 0, 0, 0, 0,
					    0.0d, now, now, now, "to", "", messageText, 0, "", "",
					    attachment != null ? 1 : 0,
					    true});
	            cursor.moveToFirst();

	            Message fakeMessage = new Message(cursor, this.application);
	            // Hands the local attachment object straight to the message; it is null for a
	            // text-only message.
	            fakeMessage.setFakeAttachment(attachment);
	            this.messageList.add(fakeMessage);

	            if (getView() != null) {
		            getView().setAdapter(new ThreadAdapter(this.messageList));
	            }
            } finally {
                if (cursor != null) {
	                cursor.close();
                }
            }
		}


// Operations

		private void markAsRead() {
			new java.lang.Thread(new Runnable() {
				@Override
				public void run() {
					// Reads the shared thread and messageList on this worker thread, and marks
					// nothing when the thread is already read or has no messages.
					if (thread.isUnread() && !messageList.isEmpty()) {
						thread.markAsRead(application, databaseHelper);
					}
				}
			}, "ThreadScreen.markASRead").start();
		}

		private void onClickCopyText(final String text) {
			AndroidUtils.copyText(this.application, text);
			Toast.makeText(this.application, this.application.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
		}

		private void onClickDeleteMessage(final Message message) {
			// On success the list is rebound so the deleted message disappears; on failure only
			// the API error is shown.
			message.delete(this.application, new Callback<JsonObject>() {
				@Override
				public void success(JsonObject jsonObject, Response response) {
					Toast.makeText(application, application.getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();
					bindData();
				}

				@Override
				public void failure(RetrofitError retrofitError) {
					showApiError(retrofitError);
				}
			});
		}

		private void onClickBlock(final boolean screened){
			try {
				// Uses the thread's only contact, since the menu offers block and unblock only in
				// that case. A missing contact record is only printed, and nothing is saved.
				Contact contact = this.thread
						.getContacts()
						.get(0)
						.toFullContact(this.application, this.databaseHelper);

				contact.setIsScreened(screened)
						.save(this.application, new Callback<JsonObject>() {
							@Override
							public void success(JsonObject jsonObject, Response response) {
								Toast.makeText(application, application.getString(screened ? R.string.blocked_success : R.string.unblocked_success), Toast.LENGTH_SHORT).show();

								if (getView() != null) {
									// Invalidating the options menu makes onCreateOptionsMenu run
									// again, so the item switches between block and unblock.
									getNavActivity().invalidateOptionsMenu();
								}
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								showApiError(retrofitError);
							}
						});
			} catch (NoSuchRecordError e) {
				e.printStackTrace();
			}
		}

		private void onClickDeleteThread() {
			this.thread.delete(this.application, new Callback<JsonObject>() {
				@Override
				public void success(JsonObject jsonObject, Response response) {
					Toast.makeText(application, application.getString(R.string.thread_deleted), Toast.LENGTH_SHORT).show();

					// When the dual-pane layout flag is set, the screen goes back; otherwise Flow
					// is set to a new inbox screen.
					boolean isDualPane = application.getResources().getBoolean(R.bool.isDualPaneLayout);
					if (isDualPane) {
						Flow.get(getView()).goBack();
					} else {
						Flow.get(getView()).set(new InboxScreen());
					}
				}

				@Override
				public void failure(RetrofitError retrofitError) {
					showApiError(retrofitError);
				}
			});
		}

		private void clearNotification() {
			// The notification is cancelled only when the last notification recorded by
			// GcmIntentService was for this same thread.
			if (GcmIntentService.mLastNotificationThreadId != null) {
				if (GcmIntentService.mLastNotificationThreadId.equals(this.threadId)) {
					NotificationManager notificationManager =
							(NotificationManager) this.application
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(2);
				}
			}
		}

		private void fetchThread() {
			try {
				this.thread = com.tornetor.models.Thread.get(this.application, this.threadId, this.databaseHelper);
			} catch (NoSuchRecordError e) {
				NavActivity activity = getNavActivity();

				if (activity != null) {
					activity.onBackPressed();
				}
			}

			fetchMessages();
		}

		private void fetchMessages() {
			if (this.thread == null) {
				return;
			}

			// The network fetch runs on a worker thread and raises DATA_CHANGED when it finishes,
			// which the listener turns into a rebind on the UI thread.
			new java.lang.Thread(new Runnable() {
				@Override
				public void run() {
					thread.fetchMessages(application);
					Events.trigger(DATA_CHANGED, null);
				}
			}).start();
		}

		private void startListening() {
			// Each completed inbox sync reloads the thread and starts another message fetch.
			Events.on(this.application, "SyncService.SYNC_INBOX_COMPLETE", new Events.Receiver() {
				@Override
				public void onReceive(final JSONObject payload) {
					fetchThread();
				}
			});

			// A contacts sync only refreshes the options menu, because contact details decide the
			// call, edit and block items.
			Events.on(this.application, "SyncService.SYNC_CONTACTS_COMPLETE", new Events.Receiver() {
				@Override
				public void onReceive(final JSONObject payload) {
					NavActivity activity = getNavActivity();
					if (activity != null) {
						activity.invalidateOptionsMenu();
					}
				}
			});

			Events.on(this.application, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE", new Events
					.Receiver() {
				@Override
				public void onReceive(final JSONObject payload) {
					bindDataOnUiThread();
				}
			});

			Events.on(this.application, DATA_CHANGED, new Events.Receiver() {
				@Override
				public void onReceive(final JSONObject payload) {
					bindDataOnUiThread();
				}
			});
		}

		private void stopListening() {
			// These names must match the ones registered in startListening, or a listener would
			// outlive the screen.
			Events.off(this.application, "SyncService.SYNC_INBOX_COMPLETE");
			Events.off(this.application, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
			Events.off(this.application, "SyncService.SYNC_CONTACTS_COMPLETE");
			Events.off(this.application, DATA_CHANGED);
		}


		public class MessageHolder extends RecyclerView.ViewHolder implements View
				.OnCreateContextMenuListener {

			private TextView header;

			LinearLayout content;

			public MessageHolder(View itemView) {
				super(itemView);
				header = (TextView) itemView.findViewById(R.id.row_header);
				content = (LinearLayout) itemView.findViewById(R.id.row_content);
				// Each row registers itself to build its own context menu, which acts on the
				// message recorded by the long-press listener set in onBindViewHolder.
				itemView.setOnCreateContextMenuListener(this);
			}

			@Override
			public void onCreateContextMenu(final ContextMenu menu,
											final View v,
											final ContextMenu.ContextMenuInfo menuInfo) {
					// No menu items are added until some row has been long-pressed.
					if (messageForContextMenu != null) {
						inflateMenu(R.menu.message_row_actions, menu);
					}
			}
		}


		public class ThreadAdapter extends RecyclerView.Adapter<MessageHolder> {
			private ArrayList<Message> messageList;

			public ThreadAdapter(ArrayList<Message> messageList) {
				// Keeps the caller's list reference, not a copy, so items appended by
				// addFakeMessage belong to the same list.
				this.messageList = messageList;
			}

			@Override
			public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
						.activity_thread_row, parent, false);
				return new MessageHolder(view);
			}

			@Override
			public void onBindViewHolder(MessageHolder holder, int position) {
				final Message message = this.messageList.get(position);
				// The first row is compared with the epoch, so it shows its date header for any
				// date at least 30 minutes after the epoch.
				Date previousMessageDate = new Date(0);

				if (position > 0) {
					previousMessageDate = this.messageList.get(position - 1).getDate();
				}

				// Integer division truncates. A gap of 29 min 59 s gives 1,799,000 ms, then 1799
				// s, then 29 min, so no header; a 45-minute gap gives 45 and shows one.
				long minutesBetween = (message.getDate().getTime() - previousMessageDate.getTime()) / 1000 / 60;
				int blockDates = 30;

				if (minutesBetween >= blockDates) {
					holder.header.setText(Format.mediumDateTime(message.getDate()));
					holder.header.setVisibility(View.VISIBLE);
				} else {
					holder.header.setVisibility(View.GONE);
				}

				// Inbound messages are aligned right with a 50-pixel left inset, and outgoing ones
				// are aligned left with the inset on the right.
				if (message.isInbound()) {
					holder.content.setPadding(50, 0, 0, 0);
					holder.content.setGravity(Gravity.RIGHT);
				} else {
					holder.content.setPadding(0, 0, 50, 0);
					holder.content.setGravity(Gravity.LEFT);
				}

				// Recycled holders keep their old widgets, so the content is cleared before a new
				// widget is added; with no activity the row stays empty.
				holder.content.removeAllViews();
				NavActivity activity = getNavActivity();
				if (activity == null) {
					return;
				}

				MessageWidget widget = new MessageWidget(activity, message);

				// Returning false leaves the long press unconsumed, so the view goes on to open
				// its context menu after recording which message was pressed.
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						messageForContextMenu = message;
						logger.log("Set messageForContextMenu to: " + message + " at: " + System.currentTimeMillis());
						return false;
					}
				});

				holder.content.addView(widget);
			}

			@Override
			public int getItemCount() {
				return this.messageList.size();
			}
		}
	}
}
