/*
 * Drives the class chat and the school's teachers' chat through the app's own screens. Accounts
 * and ChatSteps first build the accounts, school, class and memberships with server calls, and
 * each phone is then a fresh process logged in with ChatSteps.login. The sender acts first and a
 * later login reads what arrived. The private helpers check each phone through the message list's
 * wrapped adapter, whose items are the message JSON objects, while waitFor polls until the app's
 * background work has landed. uid and lastSent read the StubServer store directly, for values the
 * screens do not show.
 */
package com.belbelor.flowerkindergarten.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.AppHarness;
import com.belbelor.flowerkindergarten.MainActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.account.Accounts;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivity;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivityGroup;
import com.belbelor.flowerkindergarten.classOfSchool.ClassMemberActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListAdapter;
import com.belbelor.flowerkindergarten.classOfSchool.MessageMemberActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivityGroup;
import com.belbelor.util.MD5;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yeylsb.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** F1: the class's parents' group and the school's teachers' group. */
public class GroupChatTest extends AppHarness {

	/**
	 * Mobiles of the director, a teacher and two parents; uid and the logins look the accounts up
	 * by these numbers.
	 */
	static final String DIRECTOR = "13900000001", TEACHER = "13900000002", ZHANG = "13900000003", ZHAO = "13900000004";

	/**
	 * The class is created with no teacher tokens, so the director's token is the one passed to
	 * gate/pass to let both children in.
	 */
	private void schoolWithClass() throws Exception {
		String director = Accounts.director(DIRECTOR, ChatSteps.PASSWORD, "王园长", "阳光幼儿园");
		int cid = Accounts.clazz(director, "大一班");
		Accounts.join(ChatSteps.parent(ZHANG, "张妈妈", "张小明"), cid, director);
		Accounts.join(ChatSteps.parent(ZHAO, "赵妈妈", "赵小红"), cid, director);
	}

	@Test
	public void F1_twoParentsTalkInTheClassGroup() throws Exception {
		schoolWithClass();
		// The picture, the camera's file and the downloaded voice copies all live under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// 张妈妈: a text with an emoji, a picture from the phone, a photo and a voice message
		MessageListActivity chat = openClassGroup(ChatSteps.login(ZHANG));
		// The class name with the count in brackets; 2 here, matching the two parents who joined.
		assertEquals("大一班(2)", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		EditText edit = chat.findViewById(R.id.chatMessageEditText);
		edit.setText("早上好");
		// The cursor goes after the third character, the end of 早上好, so the emoji lands at the end
		// and the text becomes 早上好 plus the emoji's key.
		edit.setSelection(3);
		chat.chatModeEmojiButtonClicked(null);
		// Lets the emoji panel lay out its ViewPager pages before getChildAt(0) is asked for the
		// first one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView emojis = ((ViewPager) chat.findViewById(R.id.emojiViewPager)).getChildAt(0).findViewById(R.id.emojiGrid);
		// The first emoji of the first page; getKeyByIndex(0) gives the text key the app inserts
		// for it.
		emojis.performItemClick(null, 0, 0);
		String smile = MyApplication.mEmojiExpressManager.getKeyByIndex(0);
		assertEquals("早上好" + smile, edit.getText().toString());
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);

		// Only the file's Uri reaches the app, as the picker's result data; the three bytes are
		// just something to upload.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/kid.jpg");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
		chat.shareMorePictureClicked(null);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		// A new millisecond before the camera is used, since photos are named by the clock.
		phoneRunsFor(0);
		chat.shareMoreCameraClicked(null); // the camera closed without a photo, leaving its empty file
		Intent cancelled = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Creates the empty file at the camera's EXTRA_OUTPUT path and then cancels; no message
		// may come of it, so the count below ends at four.
		new File(((Uri) cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).createNewFile();
		shadowOf(chat).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		chat.shareMoreCameraClicked(null);
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Two bytes at the output path, then a new millisecond. The result comes back with null
		// data, so the app must take the photo from the EXTRA_OUTPUT path it chose itself.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] {4, 5});
		phoneRunsFor(0);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		chat.chatModeVoiceButtonClicked(null);
		View record = chat.findViewById(R.id.voiceRecordButton);
		// The press starts a recording into the activity's voiceFile, which the test fills with an
		// AMR header and a few bytes.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		File recording = ReflectionHelpers.getField(chat, "voiceFile"); // the microphone's part
		Files.write(recording.toPath(), "#!AMR\n voice".getBytes());
		phoneRunsFor(1100); // she speaks: the photo's message goes out meanwhile
		// Releasing after the 1100 ms has passed ends the recording, and its length is taken from
		// the same clock.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The text, the picture, the photo and the voice; the cancelled camera adds none.
		waitFor("four messages sent", () -> sent(chat) == 4);

		// 赵妈妈's phone: the unread count on the tile, the messages with their sender, the voice played from its copy
		MainActivity main = ChatSteps.login(ZHAO);
		main.getTabHost().setCurrentTab(1);
		ClassActivity classes = current((ClassActivityGroup) main.getLocalActivityManager().getActivity("ClassActivityGroup"));
		// The badge over the class group tile on 赵妈妈's class tab.
		TextView badge = badge(classes.findViewById(R.id.class_group));
		// Both the text and isShown are checked, since the count can be set while the badge is
		// still hidden.
		waitFor("the unread count", () -> "4".equals(badge.getText().toString()) && badge.isShown());
		MessageListActivity zhao = openClassGroup(main);
		// Rows from another phone carry the sender's name. The picture and the photo both show as
		// jpg, and the voice as amr.
		assertEquals("[张妈妈:早上好" + smile + ", 张妈妈:jpg, 张妈妈:jpg, 张妈妈:amr]", rows(zhao));
		// The app keeps a voice as app_name/Sound/MD5(remote path).amr on external storage;
		// opening the chat starts that download.
		String copy = Environment.getExternalStorageDirectory() + "/" + zhao.getString(R.string.app_name) + "/Sound/"
				+ MD5.getMD5(((JSONObject) adapter(zhao).getItem(3)).getString("filePath")) + ".amr";
		waitFor("the voice downloaded", () -> new File(copy).exists());
		// Gives ShadowMediaPlayer a 1000 ms duration for every source, so preparing and starting
		// can succeed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the speaker's part
		rowView(zhao, 3).findViewById(R.id.messageFromContentLayout).performClick();
		MediaPlayer player = ((MessageListAdapter) adapter(zhao)).mediaPlayer;
		waitFor("playing", () -> player.isPlaying());
		// Playback reads the local copy, not the remote URL.
		assertEquals(DataSource.toDataSource(copy), shadowOf(player).getDataSource());

		// she mentions 张妈妈 by a long press on her avatar and answers; the group's members; back, the count is gone
		rowView(zhao, 0).findViewById(R.id.msgItemFromIcon).performLongClick();
		((EditText) zhao.findViewById(R.id.chatMessageEditText)).append("收到");
		// The long press on 张妈妈's avatar put "@张妈妈 " in front of 收到 before this send.
		zhao.chatMessageSendButtonClicked(null);
		waitFor("the reply sent", () -> sent(zhao) == 1);
		// This phone's own row has an empty sender.
		assertEquals("[张妈妈:早上好" + smile + ", 张妈妈:jpg, 张妈妈:jpg, 张妈妈:amr, :@张妈妈 收到]", rows(zhao));
		// The server's record lists the mentioned user's uid as a string in its at array.
		assertEquals("[\"" + uid(ZHANG) + "\"]", lastSent().getJSONArray("at").toString());
		zhao.userButtonClicked(null);
		follow(ClassMemberActivity.class);
		zhao.backButtonClicked(null);
		// Pausing and resuming the main screen refreshes the tiles; the badge is gone once the
		// chat has been read.
		Instrumentation phone = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		phone.callActivityOnPause(main);
		phone.callActivityOnResume(main);
		assertFalse(badge.isShown());

		// 张妈妈 reads the reply and revokes her text, which 赵妈妈 had already fetched
		MessageListActivity zhang = openClassGroup(ChatSteps.login(ZHANG));
		// On 张妈妈's phone the sides swap: her own rows have no sender and 赵妈妈's reply carries the
		// name.
		assertEquals("[:早上好" + smile + ", :jpg, :jpg, :amr, 赵妈妈:@张妈妈 收到]", rows(zhang));
		rowView(zhang, 0).findViewById(R.id.messageToContentLayout).performLongClick();
		// The first item of the long-press dialog revokes the message.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Five rows drop to four once the revoke lands.
		waitFor("revoked", () -> adapter(zhang).getCount() == 4);
		// A new login of 赵妈妈 no longer gets the text, though her phone had fetched it before.
		assertEquals("[张妈妈:jpg, 张妈妈:jpg, 张妈妈:amr, :@张妈妈 收到]", rows(openClassGroup(ChatSteps.login(ZHAO))));
	}

	@Test
	public void F1_teachersGroupOfTheSchool() throws Exception {
		Accounts.teacher(Accounts.director(DIRECTOR, ChatSteps.PASSWORD, "王园长", "阳光幼儿园"), TEACHER, ChatSteps.PASSWORD, "李老师");
		MainActivity main = ChatSteps.login(TEACHER);
		// The teacher group tile needs the school, which the app loads after login.
		waitFor("the school", () -> MyApplication.currentSchool != null);
		current((GrowUpActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup"))
				.findViewById(R.id.teacher_group).performClick();
		MessageListActivity chat = follow(MessageListActivity.class);
		// The count of 2 is the director and the teacher.
		assertEquals("阳光幼儿园(2)", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		chat.userButtonClicked(null);
		MessageMemberActivity members = follow(MessageMemberActivity.class);
		View list = members.findViewById(R.id.listView);
		// Each member shows two texts, a name and a mobile, so four texts mean two members.
		waitFor("the members", () -> texts(list).size() == 4);
		assertEquals(List.of("王园长", DIRECTOR, "李老师", TEACHER), texts(list));
		((EditText) chat.findViewById(R.id.chatMessageEditText)).setText("下午三点开会");
		chat.chatMessageSendButtonClicked(null);
		waitFor("sent", () -> sent(chat) == 1);

		main = ChatSteps.login(DIRECTOR);
		View home = current((GrowUpActivityGroup) main.getLocalActivityManager().getActivity("GrowUpActivityGroup")).getWindow().getDecorView();
		TextView badge = badge(home.findViewById(R.id.teacher_layout_group));
		// The director's home shows one unread message in the teachers' group.
		waitFor("the unread count", () -> "1".equals(badge.getText().toString()) && badge.isShown());
		home.findViewById(R.id.teacher_group).performClick();
		assertEquals("[李老师:下午三点开会]", rows(follow(MessageListActivity.class)));
	}

	@Test
	public void F1_olderMessagesOnPullDownAndAFailedOneSentAgain() throws Exception {
		schoolWithClass();
		String token = Accounts.token(ZHAO, ChatSteps.PASSWORD);
		// Twenty-five texts from 赵妈妈, sent straight through chat/send, numbered 第1条 to 第25条.
		for (int i = 1; i <= 25; i++) Accounts.call("chat/send", "token", token, "type", "1", "text", "第" + i + "条");
		MessageListActivity chat = openClassGroup(ChatSteps.login(ZHANG));
		// The first load holds the 20 newest, 第6条 to 第25条.
		waitFor("the newest page", () -> adapter(chat).getCount() == 20 && rows(chat).endsWith("赵妈妈:第25条]"));
		assertTrue(rows(chat).startsWith("[赵妈妈:第6条,"));
		PullToRefreshListView pull = chat.findViewById(R.id.messageList);
		pull.getRefreshableView().setSelection(0); // scrolled up to the oldest, then pulled down
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A drag from y 100 down to 700 in steps, then a release, while the list sits at its top;
		// this is what triggers the pull to refresh.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 130}, {MotionEvent.ACTION_MOVE, 160}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		// The pull fetched the 5 older texts, making 25 rows.
		waitFor("the older ones", () -> adapter(chat).getCount() == 25);
		assertTrue(rows(chat).startsWith("[赵妈妈:第1条, 赵妈妈:第2条,"));

		ChatSteps.stopClass(true); // the class closed while she writes: the send fails
		((EditText) chat.findViewById(R.id.chatMessageEditText)).setText("在吗");
		chat.chatMessageSendButtonClicked(null);
		// The server refuses the send for the closed class, and the app shows this message as a
		// toast.
		waitFor("refused", () -> "您还没有班级".equals(lastToast()));
		View resend = rowView(chat, 19).findViewById(R.id.messageToStatus);
		// The failed row shows its status view enabled, which is the resend button.
		assertTrue(resend.getVisibility() == View.VISIBLE && resend.isEnabled());
		ChatSteps.stopClass(false);
		resend.performClick();
		// Resending asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only messageType 1 rows count, so 赵妈妈's 25 incoming texts are left out and the resent
		// one makes 1.
		waitFor("sent again", () -> sent(chat) == 1);
	}

	/** A voice whose download broke off before: the stand-in ignores the range and sends it whole, and the copy is the voice as sent. */
	@Test
	public void F1_aVoiceWhoseDownloadBrokeOff() throws Exception {
		schoolWithClass();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] voice = "#!AMR\n voice".getBytes();
		// The voice file is stored directly in the server's store as if 张妈妈 had uploaded it, and
		// its URL is sent as a voice message with a one-second duration.
		String url = StubServer.current().store().putFile(voice, "amr", "audio/amr", uid(ZHANG), "3").url(StubServer.current().baseUrl());
		Accounts.call("chat/send", "token", Accounts.token(ZHANG, ChatSteps.PASSWORD), "type", "1", "voice", url, "external", "{\"duration\":1}");
		MainActivity main = ChatSteps.login(ZHAO);
		// The same path rule as the app's: Sound/MD5(url).amr.
		File copy = new File(Environment.getExternalStorageDirectory() + "/" + main.getString(R.string.app_name) + "/Sound/" + MD5.getMD5(url) + ".amr");
		copy.getParentFile().mkdirs();
		// A .tmp file holding the first 6 bytes, as if an earlier download had stopped there.
		Files.write(new File(copy.getPath().replace(".amr", ".tmp")).toPath(), Arrays.copyOf(voice, 6)); // the part fetched before
		openClassGroup(main);
		waitFor("the voice downloaded", copy::exists);
		// The finished copy equals the voice exactly, with no partial bytes left in front of the
		// whole.
		assertArrayEquals(voice, Files.readAllBytes(copy.toPath()));
	}

	/**
	 * Lets the phone, its main thread too, run on until the clock has passed that many milliseconds more (0: into the
	 * next one). The app names its photos and times a voice by this clock, and no finger or camera acts within one.
	 */
	private static void phoneRunsFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Strictly greater, so 0 still waits until the clock reaches the next millisecond.
		waitFor(millis + " ms", () -> System.currentTimeMillis() > end);
	}

	private static MessageListActivity openClassGroup(MainActivity main) {
		// Tab 1 is the class tab; its ClassActivityGroup's current screen holds the group tile.
		main.getTabHost().setCurrentTab(1);
		ClassActivity classes = current((ClassActivityGroup) main.getLocalActivityManager().getActivity("ClassActivityGroup"));
		classes.findViewById(R.id.class_layout_group).performClick();
		return follow(MessageListActivity.class);
	}

	private static ListAdapter adapter(MessageListActivity chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.messageList)).getRefreshableView();
		// The pull list puts header rows before the messages, so the wrapped adapter is used, and
		// its positions are message indexes.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View rowView(MessageListActivity chat, int position) {
		// A null convertView builds a fresh row from the adapter, and clicks on it reach the
		// listeners the adapter sets.
		return adapter(chat).getView(position, null, null);
	}

	/** Each row as sender:text, or sender:file type for a picture or a voice. */
	private static String rows(MessageListActivity chat) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter(chat).getCount(); i++) {
			JSONObject m = (JSONObject) adapter(chat).getItem(i);
			String text = m.optString("content");
			// The greedy pattern removes everything up to the last dot, so a path like a/b.c/x.jpg
			// gives jpg.
			out.add(m.optString("userFrom") + ":" + (text.isEmpty() ? m.optString("filePath").replaceAll(".*\\.", "") : text));
		}
		return out.toString();
	}

	/** This phone's messages of the chat that reached the end (status 3). */
	private static int sent(MessageListActivity chat) {
		int n = 0;
		for (int i = 0; i < adapter(chat).getCount(); i++) {
			JSONObject m = (JSONObject) adapter(chat).getItem(i);
			// messageType 1 marks this phone's own messages, which are counted only once they
			// reach MESSAGE_STATUS_SEND_COMPLETE.
			if (m.optInt("messageType") == 1 && m.optInt("status") == MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE) n++;
		}
		return n;
	}

	private static int uid(String mobile) {
		return StubServer.current().store().accountByMobile(mobile).uid;
	}

	/** The stand-in's record of the last message sent. */
	private static JSONObject lastSent() throws Exception {
		Map<Integer, ?> sent = StubServer.current().store().chatMessages;
		// The highest key is taken to be the newest message.
		return new JSONObject(sent.get(Collections.max(sent.keySet())).toString());
	}

	/** The badge that BadgeView put over a tile. */
	private static TextView badge(View tile) {
		// Child 1 of the tile's parent.
		return (TextView) ((ViewGroup) tile.getParent()).getChildAt(1);
	}
}
