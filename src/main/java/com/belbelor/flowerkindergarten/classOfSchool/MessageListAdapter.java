/*
 * Renders a chat conversation, held as a JSONArray of message objects, as list rows. Each row
 * shows either an incoming or an outgoing bubble with text, image or voice content, plus an
 * optional timestamp separator. getView inflates a row once, caches its child views in a
 * MessagelistItemView holder and attaches click and long-click listeners that read the current
 * message from view tags. Those listeners copy text, open an image pager, play voice through the
 * single shared MediaPlayer via audioPlay, mark incoming messages read, and call back into the
 * hosting activity to revoke, resend or mention. The Context passed in must be a
 * MessageListActivity, because several handlers cast it to that type.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;
import com.belbelor.util.MD5;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is itself the listener for the player created in the constructor; of those
 * callbacks, only onPrepared does any work.
 */
public class MessageListAdapter extends BaseAdapter implements OnBufferingUpdateListener, OnPreparedListener, OnCompletionListener{

	/**
	 * Each element is a JSONObject read by getView and the listeners through keys such as
	 * messageType, mediaType, content, filePath, external, duration, status, isRead and time. A
	 * null array makes getCount report zero rows.
	 */
	private JSONArray msglistArray = null;
	private LayoutInflater listContainer = null;
	private Context mContext = null;
	/**
	 * One player serves every row, so starting a clip from any row stops whichever clip is already
	 * playing.
	 */
	public MediaPlayer mediaPlayer = null;
	
	/**
	 * These masks are decoded once and reused on every bind to shape image bubbles. The From masks
	 * serve incoming rows and the To masks outgoing rows, with the landscape variants used when a
	 * message's duration field is 1.
	 */
	private Bitmap chatFromImageMaskLandscape = null;
	private Bitmap chatFromImageMaskPortrait = null;
	private Bitmap chatToImageMaskLandscape = null;
	private Bitmap chatToImageMaskPortrait = null;
	
	/**
	 * Sets up the music-stream player with this adapter as its listener, and decodes all four
	 * bubble masks up front so getView never decodes them per row.
	 */
	public MessageListAdapter(Context context, JSONArray listItems){
		this.listContainer = LayoutInflater.from(context);
		this.mContext = context;
		this.setItems(listItems);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		
		chatFromImageMaskLandscape = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chatfrom_bg_mask_landscape);
		chatFromImageMaskPortrait = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chatfrom_bg_mask);
		chatToImageMaskLandscape = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chatto_bg_mask_landscape);
		chatToImageMaskPortrait = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chatto_bg_mask);
	}
	
	/**
	 * Only swaps the array reference; the caller must still call notifyDataSetChanged for the list
	 * to redraw.
	 */
	public void setItems(JSONArray listItems) {
		this.msglistArray = listItems;
	}

	@Override
	public int getCount() {
		return msglistArray != null ? msglistArray.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		Object returnObject = null;
		try {
			returnObject = msglistArray.get(position);
		} catch (JSONException e) {e.printStackTrace();}
		return returnObject;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnView = null;
		try {
			JSONObject msgObj = msglistArray.getJSONObject(position);
			MessagelistItemView checklistItemView = null;
			// Listeners are attached only when a row is first inflated. They stay correct after
			// recycling because each one reads its message from v.getTag(), and those tags are
			// reset on every bind further down.
			if(convertView == null){
				checklistItemView = new MessagelistItemView();
				convertView = listContainer.inflate(R.layout.activity_message_list_adapter, null);
				checklistItemView.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
				
				//From
				checklistItemView.messageItemFromView = (LinearLayout) convertView.findViewById(R.id.messageItemFrom);
				
				checklistItemView.messageFromContentLayout = (FrameLayout) convertView.findViewById(R.id.messageFromContentLayout);
				// For text messages (mediaType 0), a long press on an incoming bubble offers a
				// dialog whose only entry copies the trimmed content to the clipboard and shows a
				// "copied to clipboard" toast. Other media types get no dialog, but the press is
				// still consumed by returning true.
				checklistItemView.messageFromContentLayout.setOnLongClickListener(new OnLongClickListener() {
					@Override public boolean onLongClick(View v) {
						try {
							final JSONObject msgObj = (JSONObject) v.getTag();
							if(msgObj.getInt("mediaType") == 0){		//文本
								final CharSequence[] items = {mContext.getResources().getString(R.string.copy)};
								AlertDialog.Builder picSourceChooseDlg = new AlertDialog.Builder(mContext);
								picSourceChooseDlg.setTitle(R.string.image_dialog_title);
								picSourceChooseDlg.setItems(items, new DialogInterface.OnClickListener() {
									@SuppressWarnings("deprecation")
									public void onClick(DialogInterface dialog, int which) {
										if(which == 0){
											try {
												String content = msgObj.getString("content");
												ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
												cmb.setText(content.trim());
												Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
											}catch (JSONException e) {}
										}
									}
								});
								Dialog alertDialog = picSourceChooseDlg.create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.setCancelable(true);
								alertDialog.show();
							}
						} catch (JSONException  e) {}
						return true;
					}
				});
				// An unread message is first written to the database with isRead 1 and its other
				// fields unchanged. The flag is mirrored in the JSON and the list is redrawn so
				// the unread marker disappears. Only then does the media action run.
				checklistItemView.messageFromContentLayout.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						((MessageListActivity)mContext).hideKeyboardAndShareMenu();
						try {
							final JSONObject msgObj = (JSONObject) v.getTag();
							if(msgObj.getInt("isRead") == 0){
								MyApplication.mDbManager.updateMessageStatus(msgObj.getString("filePath"), msgObj.getString("JPushMsgID"), msgObj.getInt("status"), 1, msgObj.getLong("messageId"), msgObj.getString("external"));
								msgObj.put("isRead", 1);
								notifyDataSetChanged();
							}
							if(msgObj.getInt("mediaType") == 1){		//图片
								Intent imageIntent = new Intent(mContext, ImagePagerActivity.class);
								Bundle imagebundle = new Bundle();
								// The database query result travels as a JSON string under
								// "images", with the tapped message's filePath beside it, so the
								// pager gets both the list and the entry that was tapped.
								JSONArray urlArray = MyApplication.mDbManager.getMessageArray(msgObj.getInt("chatId"), -1, 1, 0, 100000000);
								imagebundle.putString("filePath", msgObj.getString("filePath"));
								imagebundle.putString("images", urlArray.toString());
								imageIntent.putExtras(imagebundle);
								mContext.startActivity(imageIntent);
							}else if(msgObj.getInt("mediaType") == 2){		//语音
								try {
									String filePath = msgObj.getString("filePath");
									// Relative paths get the chat server's base URL prepended, so
									// both the playback URL and the cache key below are built from
									// the full address.
									if(!filePath.startsWith("http://") && !filePath.startsWith("https://")){
										filePath = String.format("%s%s", "http://chat-server.example", filePath);
									}
									
									// The cached copy is looked for under external storage at the
									// app-name folder's Sound directory, named by the MD5 of the
									// full URL plus the URL's extension. For example, a URL ending
									// in "a1.amr" maps to "<md5 of url>.amr". The path must
									// contain a dot, since the extension is cut from the last one.
									// If the local file exists it is played; otherwise the URL is
									// streamed.
									String localFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + mContext.getResources().getString(R.string.app_name) + "/Sound/" +
															MD5.getMD5(filePath) + filePath.substring(filePath.lastIndexOf("."));
									if(new File(localFilePath).exists()){
										audioPlay(localFilePath);
									}else{
										audioPlay(filePath);
									}
								}catch (JSONException e) {}
							}
						} catch (JSONException e) {}
					}
				});
				
				checklistItemView.msgItemFromIconView = (SmartImageView) convertView.findViewById(R.id.msgItemFromIcon);
				// Long-pressing an incoming sender's avatar hands that sender's nickname and
				// fromId to the activity's messageAt. Returning true stops a click from following.
				checklistItemView.msgItemFromIconView.setOnLongClickListener(new OnLongClickListener() {
					@Override public boolean onLongClick(View v) {
						JSONObject msgObj = (JSONObject) v.getTag();
						try {
							final int uid = msgObj.getInt("fromId");
							String nickname = msgObj.getString("userFrom");
							((MessageListActivity)mContext).messageAt(nickname, uid);
						} catch (JSONException e) {}
						return true;
					}
				});
				
				checklistItemView.msgFromUsername = (TextView) convertView.findViewById(R.id.msgFromUsername);
				
				checklistItemView.messageFromContentView = (FrameLayout) convertView.findViewById(R.id.messageFromContent);
				checklistItemView.msgFromContentTextView = (TextView) convertView.findViewById(R.id.msgFromContent);
				checklistItemView.messageFromImageView = (FrameLayout) convertView.findViewById(R.id.messageFromImage);
				checklistItemView.msgItemFromImageView = (SmartImageView) convertView.findViewById(R.id.msgItemFromImage);
				checklistItemView.msgItemFromLandscapeImageView = (SmartImageView) convertView.findViewById(R.id.msgItemFromImageLandscape);
				checklistItemView.messageFromAudioView = (FrameLayout) convertView.findViewById(R.id.messageFromAudio);
				checklistItemView.msgFromAudioTextView = (TextView) convertView.findViewById(R.id.msgFromAudioDuration);
				checklistItemView.msgItemFromStatus = (Button) convertView.findViewById(R.id.messageFromStatus);
				
				//To
				checklistItemView.messageItemToView = (LinearLayout) convertView.findViewById(R.id.messageItemTo);
				checklistItemView.msgItemToIconView = (SmartImageView) convertView.findViewById(R.id.msgItemToIcon);
				
				checklistItemView.messageToContentLayout = (FrameLayout) convertView.findViewById(R.id.messageToContentLayout);
				// Item 0 is always revoke, and item 1 (copy) exists only for text messages. The
				// which index in the handler therefore maps directly onto that order.
				checklistItemView.messageToContentLayout.setOnLongClickListener(new OnLongClickListener() {
					@Override public boolean onLongClick(View v) {
						final JSONObject msgObj = (JSONObject) v.getTag();
						try {
							CharSequence[] items = null;
							
							if(msgObj.getInt("mediaType") == 0){		//文本
								items = new CharSequence[]{mContext.getResources().getString(R.string.revoke_message), mContext.getResources().getString(R.string.copy)};
							}else{
								items = new CharSequence[]{mContext.getResources().getString(R.string.revoke_message)};
							}
							
							
							AlertDialog.Builder picSourceChooseDlg = new AlertDialog.Builder(mContext);
							picSourceChooseDlg.setTitle(R.string.image_dialog_title);
							picSourceChooseDlg.setItems(items, new DialogInterface.OnClickListener() {
								@SuppressWarnings("deprecation")
								public void onClick(DialogInterface dialog, int which) {
									if(which == 0){
										((MessageListActivity)mContext).revokeMessage(msgObj);
									}else if(which == 1){
										try {
											String content = msgObj.getString("content");
											ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
											cmb.setText(content.trim());
											Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
										}catch (JSONException e) {}
									}
								}
							});
							Dialog alertDialog = picSourceChooseDlg.create();
							alertDialog.setCanceledOnTouchOutside(true);
							alertDialog.setCancelable(true);
							alertDialog.show();
						} catch (JSONException  e) {}
						return true;
					}
				});
				// An outgoing tap behaves like an incoming one but never touches the read flag.
				checklistItemView.messageToContentLayout.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v){
						((MessageListActivity)mContext).hideKeyboardAndShareMenu();
						try {
							final JSONObject msgObj = (JSONObject) v.getTag();
							if(msgObj.getInt("mediaType") == 1){		//图片
								Intent imageIntent = new Intent(mContext, ImagePagerActivity.class);
								Bundle imagebundle = new Bundle();
								JSONArray urlArray = MyApplication.mDbManager.getMessageArray(msgObj.getInt("chatId"), -1, 1, 0, 100000000);
								imagebundle.putString("filePath", msgObj.getString("filePath"));
								imagebundle.putString("images", urlArray.toString());
								imageIntent.putExtras(imagebundle);
								mContext.startActivity(imageIntent);
							}else if(msgObj.getInt("mediaType") == 2){		//语音
								try {
									String filePath = msgObj.getString("filePath");
									if(!filePath.startsWith("http://") && !filePath.startsWith("https://")){
										filePath = String.format("%s%s", "http://chat-server.example", filePath);
									}
									
									String localFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + mContext.getResources().getString(R.string.app_name) + "/Sound/" +
															MD5.getMD5(filePath) + (filePath.substring(filePath.lastIndexOf(".")).equalsIgnoreCase("aac") ? ".mp3" : filePath.substring(filePath.lastIndexOf(".")));
									if(new File(localFilePath).exists()){
										audioPlay(localFilePath);
									}else{
										audioPlay(filePath);
									}
								}catch (JSONException e) {}
							}
						} catch (JSONException e) {}
					}
				});
				
				checklistItemView.messageToContentView = (FrameLayout) convertView.findViewById(R.id.messageToContent);
				checklistItemView.msgToContentTextView = (TextView) convertView.findViewById(R.id.msgToContent);
				checklistItemView.messageToImageView = (FrameLayout) convertView.findViewById(R.id.messageToImage);
				checklistItemView.msgItemToImageView = (SmartImageView) convertView.findViewById(R.id.msgItemToImage);
				checklistItemView.msgItemToLandscapeImageView = (SmartImageView) convertView.findViewById(R.id.msgItemToImageLandscape);
				checklistItemView.messageToAudioView = (FrameLayout) convertView.findViewById(R.id.messageToAudio);
				checklistItemView.msgToAudioTextView = (TextView) convertView.findViewById(R.id.msgToAudioDuration);
				checklistItemView.msgItemToStatus = (Button) convertView.findViewById(R.id.messageToStatus);
				// The resend button asks for confirmation before doing anything. Cancel just
				// dismisses the dialog, and OK chooses the resend path by media type in the
				// handler below.
				checklistItemView.msgItemToStatus.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						final JSONObject msgObj = (JSONObject) v.getTag();
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setTitle(R.string.message_resned)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
										try {
											// Whether the local file exists decides whether media
											// can be re-uploaded. An image or voice message whose
											// path is not on disk falls through to the plain
											// resend branch, as text does.
											File mediaFile = new File(msgObj.getString("filePath"));
											if(msgObj.getInt("mediaType") == 1 && mediaFile.exists()){		//图片
												// Images and voice are set to UPLOADING and carry
												// their File under imageFile or voiceFile. The list
												// redraws before postImageFile or postVoiceFile is
												// called, so the new state shows at once.
												msgObj.put("status", MessageListActivity.MESSAGE_STATUS_UPLOADING);
												msgObj.put("imageFile", mediaFile);
												notifyDataSetChanged();
												((MessageListActivity)mContext).postImageFile(msgObj);
											}else if(msgObj.getInt("mediaType") == 2 && mediaFile.exists()){		//语音
												msgObj.put("status", MessageListActivity.MESSAGE_STATUS_UPLOADING);
												msgObj.put("voiceFile", mediaFile);
												notifyDataSetChanged();
												((MessageListActivity)mContext).postVoiceFile(msgObj);
											}else{								//文本 或 分享的图片
												// Text and other cases are written to the database
												// as SENDING with isRead 0, mirrored in the JSON,
												// and redrawn before sendChatMessage runs.
												MyApplication.mDbManager.updateMessageStatus(msgObj.getString("filePath"), msgObj.getString("JPushMsgID"), MessageListActivity.MESSAGE_STATUS_SENDING, 0, msgObj.getLong("messageId"), msgObj.getString("external"));
												msgObj.put("status", MessageListActivity.MESSAGE_STATUS_SENDING);
												notifyDataSetChanged();
												((MessageListActivity)mContext).sendChatMessage(msgObj);
											}
										} catch (JSONException e) {}
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}
				});
				// The holder lives on the root view, so recycled rows skip inflation and every
				// findViewById.
				convertView.setTag(checklistItemView);
			}else{	checklistItemView = (MessagelistItemView) convertView.getTag();	}
			
			// Every view that carries a listener gets the current message as its tag on each bind.
			// Without this, a recycled row's handlers would act on the message it showed before.
			checklistItemView.messageItemFromView.setTag(msgObj);
			checklistItemView.messageItemToView.setTag(msgObj);
			checklistItemView.msgItemToStatus.setTag(msgObj);
			checklistItemView.messageToContentLayout.setTag(msgObj);
			checklistItemView.messageFromContentLayout.setTag(msgObj);
			checklistItemView.msgItemFromIconView.setTag(msgObj);
			try {
				// The avatar URL comes from "image" and gets the base URL prepended when it is
				// relative.
				String imageFilePath = msgObj.getString("image");
				if(!imageFilePath.startsWith("http://") && !imageFilePath.startsWith("https://")){
					imageFilePath = String.format("%s%s", "http://chat-server.example", imageFilePath);
				}
				// messageType 0 selects the incoming (From) side and any other value the outgoing
				// (To) side. Exactly one side is visible per row.
				if(msgObj.getInt("messageType") == 0){
					checklistItemView.messageItemFromView.setVisibility(View.VISIBLE);
					checklistItemView.messageItemToView.setVisibility(View.GONE);
					
					checklistItemView.msgItemFromIconView.setImageUrl(imageFilePath, R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					checklistItemView.msgFromUsername.setText(msgObj.getString("userFrom"));
					// mediaType picks which of the three content frames is shown: 0 is text run
					// through emoji formatting, 1 is an image and 2 is voice. Any other value
					// hides all three, leaving only the avatar and name.
					if(msgObj.getInt("mediaType") == 0){		//文本
						checklistItemView.messageFromImageView.setVisibility(View.GONE);
						checklistItemView.messageFromAudioView.setVisibility(View.GONE);
						checklistItemView.messageFromContentView.setVisibility(View.VISIBLE);
						checklistItemView.msgFromContentTextView.setText(MyApplication.mEmojiExpressManager.formatEmojiText(msgObj.getString("content")));
					}else if(msgObj.getInt("mediaType") == 1){		//图片
						checklistItemView.messageFromImageView.setVisibility(View.VISIBLE);
						checklistItemView.messageFromAudioView.setVisibility(View.GONE);
						checklistItemView.messageFromContentView.setVisibility(View.GONE);
						// For images the duration field acts as an orientation flag: 1 shows the
						// landscape view and any other value the portrait view.
						checklistItemView.msgItemFromImageView.setVisibility(msgObj.getInt("duration") == 1 ? View.GONE : View.VISIBLE);
						checklistItemView.msgItemFromLandscapeImageView.setVisibility(msgObj.getInt("duration") == 1 ? View.VISIBLE : View.GONE);
						
						String filePath = null;
						// A non-empty external value is preferred over filePath. A path that
						// exists on disk is decoded and masked right away. Otherwise it is treated
						// as a server path, and SmartImageView loads the URL behind a loading
						// placeholder, using the same mask.
						if(msgObj.getString("external") != null && msgObj.getString("external").length() > 0)	filePath = msgObj.getString("external"); else filePath = msgObj.getString("filePath");
						if(new File(filePath).exists()){
							if(msgObj.getInt("duration") == 1){
								Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatFromImageMaskLandscape);
								checklistItemView.msgItemFromLandscapeImageView.setImageBitmap(bm);
							}else{
								Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatFromImageMaskPortrait);
								checklistItemView.msgItemFromImageView.setImageBitmap(bm);
							}
						}else{
							if(!filePath.startsWith("http://") && !filePath.startsWith("https://")){
								filePath = String.format("%s%s", "http://chat-server.example", filePath);
							}
							if(msgObj.getInt("duration") == 1){
								checklistItemView.msgItemFromLandscapeImageView.setImageUrl(filePath, null, R.drawable.chatfrom_bg_loading_landscape, chatFromImageMaskLandscape);
							}else{
								checklistItemView.msgItemFromImageView.setImageUrl(filePath, null, R.drawable.chatfrom_bg_loading, chatFromImageMaskPortrait);
							}
						}
					}else if(msgObj.getInt("mediaType") == 2){		//语音
						checklistItemView.messageFromImageView.setVisibility(View.GONE);
						checklistItemView.messageFromAudioView.setVisibility(View.VISIBLE);
						checklistItemView.messageFromContentView.setVisibility(View.GONE);
						// Voice length is shown as the duration followed by a double-quote mark,
						// so a duration of "12" displays as 12".
						checklistItemView.msgFromAudioTextView.setText(msgObj.getString("duration") + "\"");
					}else{
						checklistItemView.messageFromImageView.setVisibility(View.GONE);
						checklistItemView.messageFromAudioView.setVisibility(View.GONE);
						checklistItemView.messageFromContentView.setVisibility(View.GONE);
					}
					
					// On incoming rows the status button appears only for unread voice messages,
					// where it serves as an unheard marker. The tap handler clears isRead, which
					// hides it.
					if(msgObj.getInt("mediaType") == 2 && msgObj.getInt("isRead") == 0){
						checklistItemView.msgItemFromStatus.setVisibility(View.VISIBLE);
					}else{
						checklistItemView.msgItemFromStatus.setVisibility(View.GONE);
					}
				}else{
					checklistItemView.messageItemFromView.setVisibility(View.GONE);
					checklistItemView.messageItemToView.setVisibility(View.VISIBLE);
					
					checklistItemView.msgItemToIconView.setImageUrl(imageFilePath, R.drawable.avatar_default, R.drawable.avatar_default, MyApplication.mLoginManager.getAvatarMaskImage());
					// This replaces the message tag set earlier on this view with the row position
					// as a string.
					checklistItemView.msgItemToIconView.setTag(String.format("%d", position));
					if(msgObj.getInt("mediaType") == 0){		//文本
						checklistItemView.messageToImageView.setVisibility(View.GONE);
						checklistItemView.messageToAudioView.setVisibility(View.GONE);
						checklistItemView.messageToContentView.setVisibility(View.VISIBLE);
						checklistItemView.msgToContentTextView.setText(MyApplication.mEmojiExpressManager.formatEmojiText(msgObj.getString("content")));
					}else if(msgObj.getInt("mediaType") == 1){		//图片
						checklistItemView.messageToImageView.setVisibility(View.VISIBLE);
						checklistItemView.messageToAudioView.setVisibility(View.GONE);
						checklistItemView.messageToContentView.setVisibility(View.GONE);
						checklistItemView.msgItemToImageView.setVisibility(msgObj.getInt("duration") == 1 ? View.GONE : View.VISIBLE);
						checklistItemView.msgItemToLandscapeImageView.setVisibility(msgObj.getInt("duration") == 1 ? View.VISIBLE : View.GONE);
						
						String filePath = null;
						if(msgObj.getString("external") != null && msgObj.getString("external").length() > 0)	filePath = msgObj.getString("external"); else filePath = msgObj.getString("filePath");
						if(new File(filePath).exists()){
							if(msgObj.getInt("duration") == 1){
								// Outgoing images follow the same local-or-remote rule as incoming
								// ones, but use the To masks and placeholders.
								Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatToImageMaskLandscape);
								checklistItemView.msgItemToLandscapeImageView.setImageBitmap(bm);
							}else{
								Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatToImageMaskPortrait);
								checklistItemView.msgItemToImageView.setImageBitmap(bm);
							}
						}else{
							if(!filePath.startsWith("http://") && !filePath.startsWith("https://")){
								filePath = String.format("%s%s", "http://chat-server.example", filePath);
							}
							if(msgObj.getInt("duration") == 1){
								checklistItemView.msgItemToLandscapeImageView.setImageUrl(filePath, null, R.drawable.chatto_bg_loading_landscape, chatToImageMaskLandscape);
							}else{
								checklistItemView.msgItemToImageView.setImageUrl(filePath, null, R.drawable.chatto_bg_loading, chatToImageMaskPortrait);
							}
						}
					}else if(msgObj.getInt("mediaType") == 2){		//语音
						checklistItemView.messageToImageView.setVisibility(View.GONE);
						checklistItemView.messageToAudioView.setVisibility(View.VISIBLE);
						checklistItemView.messageToContentView.setVisibility(View.GONE);
						checklistItemView.msgToAudioTextView.setText(msgObj.getString("duration") + "\"");
					}else{
						checklistItemView.messageToImageView.setVisibility(View.GONE);
						checklistItemView.messageToAudioView.setVisibility(View.GONE);
						checklistItemView.messageToContentView.setVisibility(View.GONE);
					}
					
					// A DEFAULT status shows an enabled resend button. SENDING shows a disabled
					// sending indicator so it cannot be tapped again. Any other status hides the
					// button.
					if(msgObj.getInt("status") == MessageListActivity.MESSAGE_STATUS_DEFAULT){
						checklistItemView.msgItemToStatus.setVisibility(View.VISIBLE);
						checklistItemView.msgItemToStatus.setEnabled(true);
						checklistItemView.msgItemToStatus.setBackgroundResource(R.drawable.message_status_resend);
					}else if(msgObj.getInt("status") == MessageListActivity.MESSAGE_STATUS_SENDING){
						checklistItemView.msgItemToStatus.setVisibility(View.VISIBLE);
						checklistItemView.msgItemToStatus.setEnabled(false);
						checklistItemView.msgItemToStatus.setBackgroundResource(R.drawable.message_status_sending);
					}else{
						checklistItemView.msgItemToStatus.setVisibility(View.GONE);
					}
				}
				
				// Times are expected in the form "yyyy-MM-dd HH:mm:ss". substring(11,16) yields
				// HH:mm and substring(5,16) yields MM-dd HH:mm. todayDate is local midnight, built
				// by formatting now, keeping the first 10 characters and appending 00:00:00.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date msgDate = sdf.parse(msgObj.getString("time"));
				Date todayDate = (sdf.parse(String.format("%s 00:00:00", sdf.format(new Date()).substring(0, 10))));
				String msgDateStr = null;
				// Take M as today's midnight and 86400000 ms as one day. A message at M+9h30 shows
				// as "今天 09:30" (today). One at M−1h shows "昨天 23:00" (yesterday), and one at
				// M−30h shows "前天 18:00" (the day before). One at M−50h shows month-day and time.
				// A message stamped exactly at M is neither after nor before it, so it takes the
				// last branch.
				if(msgDate.after(todayDate) && (msgDate.getTime() - todayDate.getTime() <= 86400000)){
					msgDateStr = String.format("今天 %s", msgObj.getString("time").substring(11,16));
				}else if(msgDate.before(todayDate) && (todayDate.getTime() - msgDate.getTime() <= 86400000)){
					msgDateStr = String.format("昨天 %s", msgObj.getString("time").substring(11,16));
				}else if(msgDate.before(todayDate) && (todayDate.getTime() - msgDate.getTime() <= 86400000 * 2)){
					msgDateStr = String.format("前天 %s", msgObj.getString("time").substring(11,16));
				}else{
					msgDateStr = msgObj.getString("time").substring(5,16);
				}
				checklistItemView.timeTextView.setText(msgDateStr);
				
				// The separator is hidden when a message comes less than 5 minutes after the
				// previous one. Previous 10:00:00 and current 10:04:59 gives 299000 ms, so it is
				// hidden; 10:05:00 gives 300000 ms, so it is shown. The first row always shows it,
				// and so does a row whose previous time fails to parse. A time earlier than the
				// previous one gives a negative gap and is hidden.
				boolean showTimeTextView = true;
				if(position > 0){
					JSONObject previousMsgObj = msglistArray.getJSONObject(position - 1);
					try {
						Date previousMsgDate = sdf.parse(previousMsgObj.getString("time"));
						if(msgDate.getTime() - previousMsgDate.getTime() < 5 * 60 * 1000)	showTimeTextView = false;
					} catch (ParseException e) {e.printStackTrace();}
				}
				checklistItemView.timeTextView.setVisibility(showTimeTextView ? View.VISIBLE : View.GONE);
				
			}catch (Exception e) {}
			returnView = convertView;
		} catch (JSONException e) {e.printStackTrace();}
		return returnView;
	}
	
	/**
	 * Accepts a local path or a URL. reset returns the player to the idle state that setDataSource
	 * requires, which lets one player be reused for every clip. prepareAsync returns at once, and
	 * playback begins in onPrepared. If any step throws, the error is printed and nothing plays.
	 */
	public void audioPlay(String filePath) {
		if (mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) mediaPlayer.stop();
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {e.printStackTrace();
			} catch (IllegalStateException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();}
		}
	}

	@Override public void onCompletion(MediaPlayer player) {}
	/**
	 * Starts playback when async preparation finishes. Completion and buffering do nothing, so the
	 * player stays finished until the next audioPlay resets it.
	 */
	@Override public void onPrepared(MediaPlayer player) {player.start();}
	@Override public void onBufferingUpdate(MediaPlayer player, int bufferingProgress) {}
	
	/* ****************************************************************
	 * view holder
	 * ****************************************************************
	 */
	public final class MessagelistItemView{
		/**
		 * Holder fields are filled once per inflated row and reused on every rebind of that row.
		 */
		public TextView timeTextView;
		
		/**
		 * From fields belong to the incoming bubble and To fields to the outgoing one. getView
		 * shows one group by toggling messageItemFromView and messageItemToView.
		 */
		public LinearLayout messageItemFromView;
		public FrameLayout messageFromImageView, messageFromAudioView, messageFromContentView;
		
		public FrameLayout messageFromContentLayout;
		public SmartImageView msgItemFromIconView, msgItemFromImageView, msgItemFromLandscapeImageView;
		public TextView msgFromAudioTextView, msgFromContentTextView, msgFromUsername;
		public Button msgItemFromStatus;
		
		public LinearLayout messageItemToView;
		public FrameLayout messageToImageView, messageToAudioView, messageToContentView;
		
		public FrameLayout messageToContentLayout;
		public SmartImageView msgItemToIconView,  msgItemToImageView, msgItemToLandscapeImageView;
		public TextView msgToAudioTextView, msgToContentTextView;
		public Button msgItemToStatus;
	}
}
