/*
 * Exercises the feed of shared posts: creating a post, likes and votes, the notices-only list, the
 * post detail with comments and editing, and the reward of a question. Every test logs in and then
 * opens the feed through openFeed, which waits until the list holds an expected number of posts.
 * The tests read the server's stored posts through findPost to check what the app saved, and read
 * the rows through row to check what the list shows. Results between separately built screens are
 * delivered by hand with receiveResult, in the order the app would deliver them.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshEditActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FreshListTest extends AppTestBase {

	/**
	 * Scans the server's stored Fresh records for the activityId and returns the live object, so
	 * it reflects every write the app has made. It returns null when no post matches.
	 */
	private JsonObject findPost(String id) {
		for (com.google.gson.JsonElement e : server.data().getAsJsonObject("records").getAsJsonArray("Fresh")) {
			if (id.equals(e.getAsJsonObject().get("activityId").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The post's row as the list shows it now. */
	private static View row(XListView list, int index) {
		// For example, index 3 with one header row gives adapter position 4.
		int position = list.getHeaderViewsCount() + index;
		// No convertView is passed, so each call builds the row afresh from the adapter's current
		// data; a waitFor that calls row again therefore sees updates.
		return list.getAdapter().getView(position, null, list);
	}

	/** The feed list of the work screen that the intent opens, once it lists this many posts. */
	private static XListView openFeed(Intent intent, final int posts) throws Exception {
		MainWorkActivity host = Robolectric.buildActivity(MainWorkActivity.class, intent).setup().get();
		final XListView list = (XListView) host.findViewById(R.id.fresh_fragment_lv);
		// The adapter may still be unset right after setup, so it is checked for null before
		// counting. Header and footer rows are left out of the count.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == posts);
		return list;
	}

	/** The feed as the work hub opens it. */
	private static XListView openFeed(int posts) throws Exception {
		// The fragment extra picks which fragment the work hub hosts.
		return openFeed(new Intent(WiseApplication.getInstance(), MainWorkActivity.class).putExtra("fragment", "FeedList"), posts);
	}

	@Test
	public void newPostIsListedWithItsCountsAtZero() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the home's quick create opens a share
		Intent create = new Intent(WiseApplication.getInstance(), NewFreshActivity.class).putExtra("dynamic_type", 0);
		final NewFreshActivity post = Robolectric.buildActivity(NewFreshActivity.class, create).setup().get();
		((EditText) post.findViewById(R.id.dynamic_activity_first_content_et)).setText("新品到店");
		post.findViewById(R.id.dynamic_activity_save_btn).performClick();
		// The form finishes only after its save has been handled, so this waits for the save to be
		// done.
		waitFor(() -> post.isFinishing());

		// newest first: the new post heads the feed
		final XListView list = openFeed(5);
		View row = row(list, 0);
		assertNotNull(findText(row, "新品到店"));
		// A new post starts with a zero reward count.
		assertEquals("0", ((TextView) row.findViewById(R.id.fresh_list_inform_goldRewardCount)).getText().toString());
	}

	@Test
	public void likesAndVotesReachTheServerAndTheRow() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final XListView list = openFeed(4);

		// like the oldest post, then take the like back
		row(list, 3).findViewById(R.id.fresh_list_inform_like).performClick();
		// The server's count is checked first, then the row, since the row updates only after the
		// answer is back.
		waitFor(() -> "1".equals(findPost("016-0001").get("likeCount").getAsString()));
		waitFor(() -> "1".equals(((TextView) row(list, 3).findViewById(R.id.fresh_list_inform_LikeCount)).getText().toString()));
		// a second tap within a second of the last one is ignored
		Thread.sleep(1001);
		row(list, 3).findViewById(R.id.fresh_list_inform_like).performClick();
		waitFor(() -> "0".equals(findPost("016-0001").get("likeCount").getAsString()));
		// Unliking must also remove the like record, not just lower the count.
		assertEquals(0, server.data().getAsJsonObject("records").getAsJsonArray("MyLike").size());

		// a single-choice vote: picking a second option replaces the first; after voting the row shows the count
		View vote = row(list, 2);
		ListView options = (ListView) vote.findViewById(R.id.vote_option_no_scroll_list_view);
		shadowOf(options).performItemClick(0);
		shadowOf(options).performItemClick(1);
		vote.findViewById(R.id.fresh_list_inform_vote_btn).performClick();
		// voteOptions is stored as a JSON string, so the test looks for the chosen option's text
		// next to a voteCount of 1.
		waitFor(() -> findPost("016-0002").get("voteOptions").getAsString().contains("\"content\":\"苏州\",\"voteCount\":1"));
		// The voter's id is stored on the post, which is what marks the user as having voted.
		assertEquals(ADMIN_ID, findPost("016-0002").get("voteSuccessUserAndUnit-value").getAsString());
		waitFor(() -> "已投票".equals(((TextView) row(list, 2).findViewById(R.id.fresh_list_inform_vote_btn)).getText().toString()));
	}

	@Test
	public void noticesMoreListsOnlyTheNotices() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		waitFor(() -> main.findViewById(R.id.new_home_page_notice_component_more_notice) != null);
		main.findViewById(R.id.new_home_page_notice_component_more_notice).performClick();
		// The home's more button starts the work hub already filtered to notices, so exactly one
		// post is listed.
		final XListView list = openFeed(shadowOf(main).getNextStartedActivity(), 1);
		// The list's context is the hosting activity, which holds the title view.
		assertEquals("公告", ((TextView) ((android.app.Activity) list.getContext()).findViewById(R.id.fresh_fragment_title_tv)).getText().toString());
		assertEquals("016-0004", ((java.util.Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount())).get("activityId"));
	}

	/** The value of the detail's field row with this label. */
	private static String field(android.app.Activity detail, String label) {
		// The label and its value sit in one row, so the value is read from the label's parent.
		// The method returns null while the label is not yet shown, which lets waitFor poll it
		// before the detail has loaded.
		View labelView = findText(detail.findViewById(R.id.record_detail_view_activity_content_lay), label);
		return labelView == null ? null : ((TextView) ((View) labelView.getParent())
				.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_value_tv)).getText().toString();
	}

	@Test
	public void postDetailTakesCommentsAndEditsOwnPost() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final XListView list = openFeed(4);
		MainWorkActivity host = (MainWorkActivity) list.getContext();

		// the week report's comment button: the privilege check, then the detail with its comment box
		row(list, 0).findViewById(R.id.fresh_list_inform_comment).performClick();
		// The comment button first runs the privilege check, so the detail is started only later
		// and the test waits for it.
		Intent opened = waitForStarted(host);
		final FreshDetailActivity detail = Robolectric.buildActivity(FreshDetailActivity.class, opened).setup().get();
		// The count starts at 0 for the week report, and the test waits for the detail to load
		// before typing a comment.
		waitFor(() -> "0".equals(field(detail, "评论")));
		((EditText) detail.findViewById(R.id.fresh_detail_activity_comment_et)).setText("辛苦了");
		detail.findViewById(R.id.fresh_detail_activity_send_btn).performClick();
		// Both the count and the comment's text must update after the send.
		waitFor(() -> "1".equals(field(detail, "评论")) && findText(detail.findViewById(R.id.fresh_detail_activity_comments_lay), "辛苦了") != null);

		// one's own post: 编辑 → the edit screen; its save (5007) shows the edited post
		detail.findViewById(R.id.fresh_detail_activity_edit_btn).performClick();
		Intent editIntent = shadowOf(detail).getNextStartedActivity();
		final FreshEditActivity edit = Robolectric.buildActivity(FreshEditActivity.class, editIntent).setup().get();
		final EditText plan = (EditText) edit.findViewById(R.id.dynamic_activity_second_content_et);
		// The test waits for the loaded plan, so the new text replaces the loaded post rather than
		// being typed into an empty form.
		waitFor(() -> "整理报价".equals(plan.getText().toString()));
		plan.setText("整理报价并发给客户");
		edit.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(5007, shadowOf(edit).getResultCode());
		JsonObject saved = findPost("016-0003");
		// Fields the test did not touch keep their values in the saved record.
		assertEquals("2026-12-07", saved.get("reportStartTime").getAsString());
		assertEquals("zhangsan", saved.get("reportApprover").getAsString());
		// Robolectric does not pass results between screens built separately, so the edit's result
		// is fed to the detail by hand.
		shadowOf(detail).receiveResult(editIntent, 5007, null);
		waitFor(() -> "{\"sumUp\":\"完成三次客户拜访\",\"plan\":\"整理报价并发给客户\"}".equals(field(detail, "内容")));

		// back on the list, it reloads: the row counts the comment
		shadowOf(host).receiveResult(opened, android.app.Activity.RESULT_CANCELED, null);
		waitFor(() -> "1".equals(((TextView) row(list, 0).findViewById(R.id.fresh_list_inform_CommentCount)).getText().toString()));
	}

	@Test
	public void backBeforeTheEditedPostLoadsClosesTheEditScreen() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final XListView list = openFeed(4);
		row(list, 0).findViewById(R.id.fresh_list_inform_comment).performClick();
		final FreshDetailActivity detail = Robolectric.buildActivity(FreshDetailActivity.class,
				waitForStarted((MainWorkActivity) list.getContext())).setup().get();
		waitFor(() -> detail.findViewById(R.id.fresh_detail_activity_edit_btn).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.fresh_detail_activity_edit_btn).performClick();
		// started, its post still loading: no answer is handled before the main looper runs (visible() would run it)
		FreshEditActivity edit = Robolectric.buildActivity(FreshEditActivity.class, shadowOf(detail).getNextStartedActivity())
				.create().start().postCreate(null).resume().get();
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
	}

	/** A reward question posted as the home's quick create posts one, then its detail's 编辑, once the post has loaded. */
	private FreshEditActivity editNewQuestion() throws Exception {
		// dynamic_type 1 makes the new post a question.
		Intent create = new Intent(WiseApplication.getInstance(), NewFreshActivity.class).putExtra("dynamic_type", 1);
		final NewFreshActivity post = Robolectric.buildActivity(NewFreshActivity.class, create).setup().get();
		((EditText) post.findViewById(R.id.dynamic_activity_first_content_et)).setText("哪家物流到西北最快？");
		post.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(() -> post.isFinishing());
		// The new question heads the feed, so row 0 is the one whose detail is opened.
		final XListView list = openFeed(5);
		row(list, 0).findViewById(R.id.fresh_list_inform_comment).performClick();
		final FreshDetailActivity detail = Robolectric.buildActivity(FreshDetailActivity.class,
				waitForStarted((MainWorkActivity) list.getContext())).setup().get();
		waitFor(() -> detail.findViewById(R.id.fresh_detail_activity_edit_btn).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.fresh_detail_activity_edit_btn).performClick();
		final FreshEditActivity edit = Robolectric.buildActivity(FreshEditActivity.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		final EditText content = (EditText) edit.findViewById(R.id.dynamic_activity_first_content_et);
		waitFor(() -> "哪家物流到西北最快？".equals(content.getText().toString()));
		// Waiting for the outstanding requests lets the edit screen finish its loading before the
		// caller taps anything.
		waitForRequests();
		return edit;
	}

	@Test
	public void rewardOfAnEditedQuestionOpensWithTheBalances() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		FreshEditActivity edit = editNewQuestion();
		edit.findViewById(R.id.dynamic_activity_question_and_answer_reward_layout).performClick();
		Intent reward = shadowOf(edit).getNextStartedActivity();
		assertNotNull(reward);
		assertEquals(GoldRewardActivity.class.getName(), reward.getComponent().getClassName());
		// The defaults -1 and false make a missing extra fail the assertions.
		assertEquals(120, reward.getIntExtra("accountBalance", -1));
		assertEquals(500, reward.getIntExtra("goldPool", -1));
		assertTrue(reward.getBooleanExtra("poolIsAvailable", false));
	}

	@Test
	public void rewardChosenWhileEditingAQuestionIsSaved() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final FreshEditActivity edit = editNewQuestion();
		// The edit intent names the question that editNewQuestion just created.
		String id = edit.getIntent().getStringExtra("activityId");
		edit.findViewById(R.id.dynamic_activity_question_and_answer_reward_layout).performClick();
		Intent opened = shadowOf(edit).getNextStartedActivity();
		GoldRewardActivity reward = Robolectric.buildActivity(GoldRewardActivity.class, opened).setup().get();
		((EditText) reward.findViewById(R.id.gold_reward_activity_gold_value_et)).setText("20");
		reward.findViewById(R.id.gold_reward_activity_ok_btn).performClick();
		// The reward screen's result code and data go to the edit screen by hand, as its
		// onActivityResult would receive them.
		shadowOf(edit).receiveResult(opened, shadowOf(reward).getResultCode(), shadowOf(reward).getResultIntent());
		assertEquals("20", ((TextView) edit.findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate)).getText().toString());

		edit.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(() -> edit.isFinishing());
		// The reward chosen on the edit screen must reach the stored post when it is saved.
		assertEquals("20", findPost(id).get("askRewardValue").getAsString());
	}
}
