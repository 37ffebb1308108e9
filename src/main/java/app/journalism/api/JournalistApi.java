/*
 * Maps each backend request onto one form POST. Every public method picks a SyncType, builds a
 * Bundle of form values or forwards the caller's, and picks the parser for that answer, then hands
 * all three to the private send. send names the request in the URL, turns the values into text
 * pairs and runs the POST through this instance's executor. Some methods only delegate to another,
 * so two call names send the same request. The small parser factories read their codes from the
 * same Bundle that is posted, so the server and the parser see one value.
 */
package app.journalism.api;

import app.exception.ServiceException;
import app.http.BaseHttpClient;
import app.http.HttpClientHolder;
import app.http.HttpExecutor;
import app.journalism.parser.AddressBookParser;
import app.journalism.parser.AppsMessageParser;
import app.journalism.parser.AuthorsParser;
import app.journalism.parser.BlogTopicParser;
import app.journalism.parser.BloggerHomeListParser;
import app.journalism.parser.ChatButtonParser;
import app.journalism.parser.ChatLoginParser;
import app.journalism.parser.ContactInviteParser;
import app.journalism.parser.ConvListUserParser;
import app.journalism.parser.ConversationListParser;
import app.journalism.parser.ConversationListParser2;
import app.journalism.parser.ConversationParser;
import app.journalism.parser.ConversationParser2;
import app.journalism.parser.ConversationParser3;
import app.journalism.parser.ConversationUsersParser;
import app.journalism.parser.CreateGroupParser;
import app.journalism.parser.ErrorParser;
import app.journalism.parser.FilterCategoriesParser;
import app.journalism.parser.FollowItemsParser;
import app.journalism.parser.FollowersParser;
import app.journalism.parser.GenericResponseParser;
import app.journalism.parser.GuruProfileParser;
import app.journalism.parser.GuruSnsHandler;
import app.journalism.parser.GurusParser;
import app.journalism.parser.KeepAliveParser;
import app.journalism.parser.LocationListParser;
import app.journalism.parser.LogoutParser;
import app.journalism.parser.MailResponseParser;
import app.journalism.parser.MailStatusParser;
import app.journalism.parser.MailerParser;
import app.journalism.parser.MapFeaturesParser;
import app.journalism.parser.MarketSharesParser;
import app.journalism.parser.MessageListParser;
import app.journalism.parser.MobileOtpParser;
import app.journalism.parser.MoneySnsParser;
import app.journalism.parser.NoOpParser;
import app.journalism.parser.OtpVerifyParser;
import app.journalism.parser.PrcIdParser;
import app.journalism.parser.ReadDeliveryParser;
import app.journalism.parser.SectionsParser;
import app.journalism.parser.SectionsParser2;
import app.journalism.parser.SendMessageParser;
import app.journalism.parser.ShortenUrlParser;
import app.journalism.parser.SignupParser;
import app.journalism.parser.StatusResponseParser;
import app.journalism.parser.StoryListParser;
import app.journalism.parser.SuggestionsParser;
import app.journalism.parser.TopicAndStoryParser;
import app.journalism.parser.TopicsParser;
import app.journalism.parser.UploadResponseHandler;
import app.journalism.parser.UrlMetaParser;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsJsonParser;
import app.settings.parse.SettingsParser;
import app.sync.SyncAdapter.SyncType;

import android.content.Context;
import android.os.Bundle;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.FollowItemsActivity;
import com.jallenor.androidlib.RediffApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * The backend client held in JournalismApplication.authHttpClient (OAuth-signed) and
 * plainHttpClient. Every request is a form POST of its values to
 * {@code <host_api>?searchtype=<request>}, where the request is the SyncType name in lower case
 * (or the "searchtype" value the caller put in the Bundle), sent with the app headers and the
 * cookies of PrefsCookieStore. The answer is turned into a ResponseType by the parser that reads
 * that answer's keys. The member names are the ones RediffNewsCenterService.performRequest calls
 * for each request type.
 */
public class JournalistApi extends HttpClientHolder {

	/**
	 * The executor built for this holder. HttpClientHolder.executor is replaced by every holder
	 * built later, so each instance keeps its own here.
	 */
	public final HttpExecutor client;

	public JournalistApi(String userAgent, boolean isOAuth, String consumerKey, String consumerSecret) {
		super(userAgent, isOAuth, consumerKey, consumerSecret);
		// Must come after super(...), the point at which executor refers to the executor this
		// constructor has just built.
		client = executor;
	}

	/** PRODUCT_VIEW: the user's own stories for one list (story_api_type). */
	public ResponseType fetchStories(Context context, int storyApiType, int launchScenario) throws ServiceException, IOException {
		// A fresh Bundle each call. send turns the two ints into text, so storyApiType 1000 is
		// posted as story_api_type=1000.
		Bundle values = new Bundle();
		values.putInt("story_api_type", storyApiType);
		values.putInt("story_launch_scenario", launchScenario);
		// The same storyApiType goes into the form and into the parser, so the two always refer to
		// the same list.
		return send(SyncType.PRODUCT_VIEW, values, new StoryListParser(context, storyApiType));
	}

	/** TRENDING: a story feed (story_api_type 3000, 1000, 1051-1055, 1100…). */
	public ResponseType syncStory(Context context, Bundle bundle) throws ServiceException, IOException {
		// Bundle.getInt gives 0 when story_api_type is absent, so the parser then gets 0 while the
		// form has no such field.
		return send(SyncType.TRENDING, bundle, new BloggerHomeListParser(context, bundle.getInt("story_api_type")));
	}

	/** SECTION: the news sections used by the search filter. */
	public ResponseType addUserToFavourites(Context context) throws ServiceException, IOException {
		// With no values the form is empty and only the URL names the request: SECTION becomes
		// searchtype=section.
		return send(SyncType.SECTION, null, new SectionsParser2(context));
	}

	/** ADD_NEW_PRODUCT: submits a story; the Bundle carries searchtype "addproduct". */
	public ResponseType syncBlogAnswer(Context context, Bundle bundle) throws ServiceException, IOException {
		// The Bundle's searchtype "addproduct" replaces the name ADD_NEW_PRODUCT would give
		// ("add_new_product") and is also posted as an ordinary field. A missing unique_key gives
		// the parser null.
		return send(SyncType.ADD_NEW_PRODUCT, bundle, new UploadResponseHandler(context, bundle.getString("unique_key")));
	}

	/** LOGIN with e-mail and password. */
	public ResponseType login(String userName, String password, Context context) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("user_name", userName);
		values.putString("password", password);
		// LOGIN becomes searchtype=login. user_name and password travel as form fields in the POST
		// body, not in the URL.
		return send(SyncType.LOGIN, values, new ChatLoginParser(context));
	}

	/** CONFIG: the server configuration (menu, settings, search filters). */
	public ResponseType syncProfile(Context context) throws ServiceException, IOException {
		// Both config methods post an empty form; only the request name and the parser differ.
		return send(SyncType.CONFIG, null, new SettingsJsonParser(context));
	}

	/** CONFIG_SYNC: the signed-in user's chat rights (rmail.show_button). */
	public ResponseType syncSubscribed(Context context) throws ServiceException, IOException {
		return send(SyncType.CONFIG_SYNC, null, new ChatButtonParser(context));
	}

	/**
	 * The signed-in user's info, asked at start and after login: the CONFIG_SYNC request, the one
	 * that answers with the session user's own settings.
	 */
	public ResponseType fetchUserInfo(Context context) throws ServiceException, IOException {
		// Delegates, so this name and syncSubscribed always send the same request and read it the
		// same way.
		return syncSubscribed(context);
	}

	/** IMAGE_DOWNLOAD (plain client): the answer is not read by the sync that asks for it. */
	public ResponseType checkUpdate() throws ServiceException, IOException {
		Bundle values = new Bundle();
		// With no stored splash_image the value is null, and send drops null values, so the field
		// is left out rather than posted empty.
		values.putString("splash_image", RediffApplication.appHelper.getString("splash_image", null));
		return send(SyncType.IMAGE_DOWNLOAD, values, new NoOpParser(null));
	}

	/** GET_SUGGESTION: search suggestions for the typed text. */
	public ResponseType syncMyBlogs(String sns, Context context) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("blogger_api_sns", sns);
		// The typed text goes under blogger_api_sns, the same key the money and guru suggestion
		// methods use; only the request name and the parser tell the three apart.
		return send(SyncType.GET_SUGGESTION, values, new SuggestionsParser(context));
	}

	/** SIGN_UP. */
	public ResponseType register(String userName, String password, String email) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("username", userName);
		values.putString("password", password);
		values.putString("email", email);
		// SIGN_UP becomes searchtype=sign_up. The name goes under "username" here, while login
		// posts it under "user_name".
		return send(SyncType.SIGN_UP, values, new SignupParser());
	}

	/** EMAIL_VERIFY: sends the verification mail again. */
	public ResponseType forgotPassword(String email) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("email", email);
		// EMAIL_VERIFY becomes searchtype=email_verify, and only the address is posted.
		return send(SyncType.EMAIL_VERIFY, values, new PrcIdParser());
	}

	/** GET_MOBILE_OTP: asks for an SMS code for phone_number. */
	public ResponseType submitForm(Bundle bundle) throws ServiceException, IOException {
		// The caller's Bundle is posted unchanged: every non-null key, such as phone_number,
		// becomes a form field of the same name.
		return send(SyncType.GET_MOBILE_OTP, bundle, new MobileOtpParser());
	}

	/** VERIFY_OTP: checks the SMS code (verfiy_otp). */
	public ResponseType syncNewPhoto(Context context, Bundle bundle) throws ServiceException, IOException {
		// Same pass-through as submitForm, with a parser that is given the Context.
		return send(SyncType.VERIFY_OTP, bundle, new OtpVerifyParser(context));
	}

	/** LOGOUT. */
	public ResponseType registerDevice(Context context) throws ServiceException, IOException {
		// LOGOUT and LOGOUT_NEW share LogoutParser; the two methods differ only in the request
		// name sent, logout or logout_new.
		return send(SyncType.LOGOUT, null, new LogoutParser(context));
	}

	/** LOGOUT_NEW. */
	public ResponseType syncBlogs(Context context) throws ServiceException, IOException {
		return send(SyncType.LOGOUT_NEW, null, new LogoutParser(context));
	}

	/** GET_LOCATION: places near the coordinates. */
	public ResponseType updateLocation(Context context, String latitude, String longitude) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("getLatitude", latitude);
		values.putString("getLongitude", longitude);
		// The coordinates stay text and are posted as given under getLatitude and getLongitude;
		// nothing here parses or reformats them.
		return send(SyncType.GET_LOCATION, values, new MapFeaturesParser(context));
	}

	/** SHORTEN_URL: shorten_url is the Base64 of the long address. */
	public ResponseType shortenUrl(Context context, String url) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("shorten_url", url);
		// Nothing here encodes the address: the caller's text is posted as it is.
		return send(SyncType.SHORTEN_URL, values, new ShortenUrlParser(context));
	}

	/** READ_IT_LATER: save (type_string 0), list (1) or unsave (2) a story. */
	public ResponseType updateAppInfo(Context context, Bundle bundle) throws ServiceException, IOException {
		// The type_string in the posted Bundle also picks how the parser reads the answer; a
		// missing type_string gives 0, the save case.
		return send(SyncType.READ_IT_LATER, bundle, topicAndStoryParser(context, bundle));
	}

	/** GET_AUTHORS: authors for the search filter. */
	public ResponseType syncDrafts(Context context) throws ServiceException, IOException {
		// No values: GET_AUTHORS becomes searchtype=get_authors.
		return send(SyncType.GET_AUTHORS, null, new AuthorsParser(context));
	}

	/** FOLLOW_TOPIC (type_string 3). */
	public ResponseType syncBadge(Context context, Bundle bundle) throws ServiceException, IOException {
		// The parser is keyed by type_string alone, so the Bundle's 3, not the SyncType, is what
		// selects follow handling.
		return send(SyncType.FOLLOW_TOPIC, bundle, topicAndStoryParser(context, bundle));
	}

	/** FOLLOW_AUTHOR (type_string 4). */
	public ResponseType fetchBlogPostDetail(Context context, Bundle bundle) throws ServiceException, IOException {
		// As with follow-topic, only the Bundle's type_string (4) tells the shared parser which
		// answer it is reading.
		return send(SyncType.FOLLOW_AUTHOR, bundle, topicAndStoryParser(context, bundle));
	}

	/** CONVERSATIONS: the topics list 1700. */
	public ResponseType syncSubscribeIds(Context context, Bundle bundle) throws ServiceException, IOException {
		// 1700 is fixed here whatever the Bundle holds; updateBlog uses 2000 with the same parser.
		return send(SyncType.CONVERSATIONS, bundle, new TopicsParser(context, 1700));
	}

	/** GET_LOCATION_LIST: the towns and localities of the location filter. */
	public ResponseType syncMyStories(Context context) throws ServiceException, IOException {
		return send(SyncType.GET_LOCATION_LIST, null, new LocationListParser(context));
	}

	/** FOLLOWED_TOPIC_LIST: the followed topics list 2000. */
	public ResponseType updateBlog(Context context, Bundle bundle) throws ServiceException, IOException {
		// Shares TopicsParser with syncSubscribeIds; on the parsing side, the list code 2000 is
		// the only difference.
		return send(SyncType.FOLLOWED_TOPIC_LIST, bundle, new TopicsParser(context, 2000));
	}

	/** DIGEST_LIST: the daily digest. */
	public ResponseType syncQuestionDetail(Context context, Bundle bundle) throws ServiceException, IOException {
		// DIGEST_LIST becomes searchtype=digest_list, and the caller's Bundle is posted unchanged.
		return send(SyncType.DIGEST_LIST, bundle, new MailerParser(context, false));
	}

	/** UNFOLLOW_TOPIC (type_string 5). */
	public ResponseType syncSubscribeUnreadCount(Context context, Bundle bundle) throws ServiceException, IOException {
		// type_string 5 in the Bundle selects unfollow handling in the shared parser.
		return send(SyncType.UNFOLLOW_TOPIC, bundle, topicAndStoryParser(context, bundle));
	}

	/** STOCK_GAINERS_LOSERS: market movers. */
	public ResponseType syncCategories(Context context) throws ServiceException, IOException {
		return send(SyncType.STOCK_GAINERS_LOSERS, null, new MarketSharesParser(context));
	}

	/** MONEY_SNS: money search suggestions. */
	public ResponseType fetchConversationSummary(Context context, String sns) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("blogger_api_sns", sns);
		// Same key as syncMyBlogs; MONEY_SNS gives searchtype=money_sns and a parser of its own.
		return send(SyncType.MONEY_SNS, values, new MoneySnsParser(context));
	}

	/** GURU_TOPIC_HEADLINE: a guru's topics and articles (GuruId, TopicId). */
	public ResponseType recommendBlog(Context context, Bundle bundle) throws ServiceException, IOException {
		// The caller's GuruId and TopicId are posted as they are; send adds nothing to them.
		return send(SyncType.GURU_TOPIC_HEADLINE, bundle, new BlogTopicParser(context));
	}

	/** SAML_CHECK: whether the mail domain (domain_val) signs in through a SAML page. */
	public ResponseType postAndSyncMyBlog(Context context, Bundle bundle) throws ServiceException, IOException {
		// domain_val goes through unchanged; SAML_CHECK becomes searchtype=saml_check.
		return send(SyncType.SAML_CHECK, bundle, new MailResponseParser(context));
	}

	/** CONV_GET_CONV_LIST (plain client): the conversation list (conv_type listconversation). */
	public ResponseType fetchConversationList(Context context, Bundle bundle) throws ServiceException, IOException {
		// The parser's type comes from conv_type_id, or -1 when the Bundle lacks it.
		return send(SyncType.CONV_GET_CONV_LIST, bundle, conversationListParser(context, bundle));
	}

	/** The first conversation listing of the alarm sync: the CONV_GET_CONV_LIST request. */
	public ResponseType listConversations(Context context, Bundle bundle) throws ServiceException, IOException {
		// Delegates, so the alarm sync and fetchConversationList send the same request.
		return fetchConversationList(context, bundle);
	}

	/** CONV_CREATE_NEW_CONV (plain client): creates a group (conv_type createconversation). */
	public ResponseType clearBadge(Context context, Bundle bundle) throws ServiceException, IOException {
		// Shares CreateGroupParser with reviseMyBlog; the two differ only in the request name.
		return send(SyncType.CONV_CREATE_NEW_CONV, bundle, new CreateGroupParser(context));
	}

	/** CONV_ADD_USER: adds users to a conversation. */
	public ResponseType sendCarrierInfo(Context context, Bundle bundle) throws ServiceException, IOException {
		// Same factory as reportAbuse, so the Bundle's start value decides whether the stored
		// members are replaced.
		return send(SyncType.CONV_ADD_USER, bundle, convListUserParser(context, bundle));
	}

	/** CONV_EDIT_USER: changes a member's privilege (privtype, privvalue). */
	public ResponseType changePassword(Context context, Bundle bundle) throws ServiceException, IOException {
		// StatusResponseParser is shared with the remove-user branch of deleteAccount.
		return send(SyncType.CONV_EDIT_USER, bundle, new StatusResponseParser(context));
	}

	/** CONV_GET_MESSAGE_LIST_NEW: a page of messages of one conversation (cid). */
	public ResponseType syncBlogPosts(Context context, Bundle bundle) throws ServiceException, IOException {
		// cid is both posted and handed to the parser; a missing cid gives the parser null.
		return send(SyncType.CONV_GET_MESSAGE_LIST_NEW, bundle, new MessageListParser(context, bundle.getString("cid")));
	}

	/** CONV_POST_MESSAGE_NEW: posts a message; msgid is the local id the answer replaces. */
	public ResponseType changeEmail(Context context, Bundle bundle) throws ServiceException, IOException {
		// profileId is read from stored settings at call time, not from the Bundle, and is null
		// when none was saved.
		return send(SyncType.CONV_POST_MESSAGE_NEW, bundle, new SendMessageParser(context, bundle.getString("cid"),
				RediffApplication.appHelper.getString("profileId", null), bundle.getString("msgid")));
	}

	/** CONV_POST_MESSAGE_DELIVERY: delivery receipt. */
	public ResponseType changeOneStepEmail(Context context, Bundle bundle) throws ServiceException, IOException {
		// Delivery and read receipts share ReadDeliveryParser; only the request name tells them
		// apart.
		return send(SyncType.CONV_POST_MESSAGE_DELIVERY, bundle, new ReadDeliveryParser(context));
	}

	/** CONV_POST_MESSAGE_READRECEIPT: read receipt. */
	public ResponseType changeOldEmail(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.CONV_POST_MESSAGE_READRECEIPT, bundle, new ReadDeliveryParser(context));
	}

	/**
	 * CONV_INFO_EDIT_NAME: renames a conversation (convname). 1791 is the edit-name request code
	 * for which the parser updates the stored names.
	 */
	public ResponseType postComment(Context context, Bundle bundle) throws ServiceException, IOException {
		// 1791 is hard-coded, so any conv_type_id in the Bundle reaches the server but not the
		// parser.
		return send(SyncType.CONV_INFO_EDIT_NAME, bundle, new ConversationListParser2(context, 1791, bundle.getString("conv_type")));
	}

	/**
	 * CONV_DELETE_USER (case 41) and CONV_LEAVE_CONV (case 51) both call this. A Bundle naming a
	 * user removes that user from the conversation; without one the signed-in user leaves it,
	 * and the conversation is then deleted here.
	 */
	public ResponseType deleteAccount(Context context, Bundle bundle) throws ServiceException, IOException {
		// containsKey counts a key mapped to null as present, and send then leaves that null out
		// of the form. Unlike send, this method needs a non-null Bundle.
		if (bundle.containsKey("user")) {
			return send(SyncType.CONV_DELETE_USER, bundle, new StatusResponseParser(context));
		}
		// Leaving uses ConversationParser, the same parser as the CONV_DELETE_CONV request of
		// syncHeads.
		return send(SyncType.CONV_LEAVE_CONV, bundle, new ConversationParser(context));
	}

	/** CONV_GET_USERLIST: a page of members (listusersofconversation) or an add of users. */
	public ResponseType reportAbuse(Context context, Bundle bundle) throws ServiceException, IOException {
		// Same factory as sendCarrierInfo, so member paging and adds are read the same way.
		return send(SyncType.CONV_GET_USERLIST, bundle, convListUserParser(context, bundle));
	}

	/** CONV_1_TO_1. */
	public ResponseType postConversation(Context context, Bundle bundle) throws ServiceException, IOException {
		// CONV_1_TO_1 and CONV_1_TO_1_NEW share ConversationParser2; only the name differs,
		// conv_1_to_1 versus conv_1_to_1_new.
		return send(SyncType.CONV_1_TO_1, bundle, new ConversationParser2(context));
	}

	/** CONV_1_TO_1_NEW: opens a one-to-one conversation with userlist. */
	public ResponseType postIconHeadline(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.CONV_1_TO_1_NEW, bundle, new ConversationParser2(context));
	}

	/** CONV_INVITE: invites contacts. */
	public ResponseType notifyUser(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.CONV_INVITE, bundle, new ContactInviteParser(context));
	}

	/** CONV_SYNC_UPDATES: changed conversations. */
	public ResponseType syncBlogQuestions(Context context) throws ServiceException, IOException {
		// No Bundle: the request carries no cid or time, just searchtype=conv_sync_updates.
		return send(SyncType.CONV_SYNC_UPDATES, null, new ConversationListParser(context));
	}

	/** CONV_MESSAGE_REVIEW. */
	public ResponseType postReply(Context context, Bundle bundle) throws ServiceException, IOException {
		// A new ServerResponse is filled on each call, so two requests never share one result
		// object.
		return send(SyncType.CONV_MESSAGE_REVIEW, bundle, new GenericResponseParser<ServerResponse>(new ServerResponse()));
	}

	/** CONV_KEEP_ALIVE: the conversation's keep-alive value. */
	public ResponseType fetchMobilePath(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.CONV_KEEP_ALIVE, bundle, new KeepAliveParser(context));
	}

	/** CONV_DELETE_CONV: deletes a conversation (cid). */
	public ResponseType syncHeads(Context context, Bundle bundle) throws ServiceException, IOException {
		// Shares ConversationParser with the leave branch of deleteAccount.
		return send(SyncType.CONV_DELETE_CONV, bundle, new ConversationParser(context));
	}

	/** CONV_LIST_FOLLOWER: the followers offered when adding users. */
	public ResponseType fetchConversationPills(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.CONV_LIST_FOLLOWER, bundle, new FollowersParser(context));
	}

	/** CONV_SYNC_MSGS_LIST: messages of cid newer than last_msg_time. */
	public ResponseType syncUnreadCount(Context context, Bundle bundle) throws ServiceException, IOException {
		// getLong gives 0 when last_msg_time is absent; the same value is posted and handed to the
		// parser.
		return send(SyncType.CONV_SYNC_MSGS_LIST, bundle, new MessageListParser(context, bundle.getString("cid"), bundle.getLong("last_msg_time")));
	}

	/** CONV_CREATE_DYNAMIC_GRP: creates a group from category filters. */
	public ResponseType reviseMyBlog(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.CONV_CREATE_DYNAMIC_GRP, bundle, new CreateGroupParser(context));
	}

	/** GET_CONV_CATEGORIES: the categories of dynamic groups. */
	public ResponseType sendFeedback(Context context) throws ServiceException, IOException {
		return send(SyncType.GET_CONV_CATEGORIES, null, new FilterCategoriesParser(context));
	}

	/** SYNC_CONV: conversations and messages changed since LAST_SYNC_TIME. */
	public ResponseType uploadSelfie(Context context, Bundle bundle) throws ServiceException, IOException {
		// Same parser factory as fetchConversationList, so conv_type_id and conv_type set up the
		// parser the same way.
		return send(SyncType.SYNC_CONV, bundle, conversationListParser(context, bundle));
	}

	/** The incremental sync of the alarm sync: the SYNC_CONV request. */
	public ResponseType syncAll(Context context, Bundle bundle) throws ServiceException, IOException {
		// Delegates, so the alarm sync's incremental run and uploadSelfie post the same request.
		return uploadSelfie(context, bundle);
	}

	/** GURU_TRENDING: the gurus of one section (GuruFragment = 1402 or 1403). */
	public ResponseType createShortUrl(Context context, Bundle bundle) throws ServiceException, IOException {
		// GuruFragment is both posted and handed to the parser; when it is absent, the parser gets
		// 0.
		return send(SyncType.GURU_TRENDING, bundle, new SectionsParser(context, bundle.getInt("GuruFragment")));
	}

	/** GURU_HOME: a guru's profile. */
	public ResponseType createCustomShortUrl(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.GURU_HOME, bundle, new GuruProfileParser(context));
	}

	/** GURU_FOLLOW: follows guruProfileId and opens the guru's conversation. */
	public ResponseType downloadBlog(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.GURU_FOLLOW, bundle, new ConversationParser3(context));
	}

	/** GURU_UNFOLLOW. */
	public ResponseType syncQuestions(Context context, Bundle bundle) throws ServiceException, IOException {
		// The parser gets the enum constant's ordinal, so inserting or reordering SyncType
		// constants changes the number it receives.
		return send(SyncType.GURU_UNFOLLOW, bundle, new AppsMessageParser(SyncType.GURU_UNFOLLOW.ordinal()));
	}

	/** USERINFO_EDIT_NAME. */
	public ResponseType postVote(Context context, Bundle bundle) throws ServiceException, IOException {
		// As with syncQuestions, the parser's number follows this constant's position in SyncType.
		return send(SyncType.USERINFO_EDIT_NAME, bundle, new AppsMessageParser(SyncType.USERINFO_EDIT_NAME.ordinal()));
	}

	/** GURU_SUGGESTION: guru name suggestions. */
	public ResponseType fetchConversationHeadline(Context context, String sns) throws ServiceException, IOException {
		Bundle values = new Bundle();
		values.putString("blogger_api_sns", sns);
		// The third user of the blogger_api_sns key, sent here as guru_suggestion.
		return send(SyncType.GURU_SUGGESTION, values, new GuruSnsHandler(context));
	}

	/** GET_TOPIC_LIST: topics offered to follow. */
	public ResponseType updateSso(Context context) throws ServiceException, IOException {
		// The topic and guru lists share FollowItemsParser; the FollowMode argument is the only
		// difference.
		return send(SyncType.GET_TOPIC_LIST, null, new FollowItemsParser(context, FollowItemsActivity.FollowMode.FOLLOW_TOPIC));
	}

	/** GET_GURU_LIST: gurus offered to follow. */
	public ResponseType fetchUserBadges(Context context) throws ServiceException, IOException {
		return send(SyncType.GET_GURU_LIST, null, new FollowItemsParser(context, FollowItemsActivity.FollowMode.FOLLOW_GURU));
	}

	/** FOLLOW_TOPICS: follows the picked topics. */
	public ResponseType fetchUserProfile(Context context, Bundle bundle) throws ServiceException, IOException {
		// Posts the caller's picks unchanged; the answer is read with the FOLLOW_TOPICS ordinal.
		return send(SyncType.FOLLOW_TOPICS, bundle, new AppsMessageParser(SyncType.FOLLOW_TOPICS.ordinal()));
	}

	/** FOLLOW_GURUS: follows the picked gurus. */
	public ResponseType markUseful(Context context, Bundle bundle) throws ServiceException, IOException {
		// Same as fetchUserProfile with the FOLLOW_GURUS request and ordinal.
		return send(SyncType.FOLLOW_GURUS, bundle, new AppsMessageParser(SyncType.FOLLOW_GURUS.ordinal()));
	}

	/** HOME_TRENDING: trending gurus and topics. */
	public ResponseType syncAssignmentDetails(Context context) throws ServiceException, IOException {
		return send(SyncType.HOME_TRENDING, null, new GurusParser(context));
	}

	/**
	 * CERTIFICATE_DOWNLOAD: one file of the push TLS material (filename). The answer is the file
	 * itself, so it is returned unparsed in resMessage.
	 */
	public ResponseType syncNotifications(Context context, Bundle bundle) throws ServiceException, IOException {
		// The Bundle's filename is posted, and CERTIFICATE_DOWNLOAD becomes
		// searchtype=certificate_download.
		return send(SyncType.CERTIFICATE_DOWNLOAD, bundle, null);
	}

	/** FETCH_ADDRESS_BOOK: the user's address book. */
	public ResponseType search(Context context) throws ServiceException, IOException {
		return send(SyncType.FETCH_ADDRESS_BOOK, null, new AddressBookParser(context));
	}

	/** UPDATE_DEVICE_TOKEN: registers the stored push token of this device. */
	public ResponseType fetchCaptcha(Context context) throws ServiceException, IOException {
		Bundle values = new Bundle();
		// An unset token defaults to "", which is not null, so it is still posted as an empty
		// field.
		values.putString("device_token", RediffApplication.appHelper.getString("device_token", ""));
		// deviceId is used as it stands; when it is null, send leaves it out of the form.
		values.putString("deviceId", RediffApplication.deviceId);
		return send(SyncType.UPDATE_DEVICE_TOKEN, values, new ErrorParser(context));
	}

	/** FETCH_URL_META_DATA: title, text and image of a url. */
	public ResponseType updateUserLocation(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.FETCH_URL_META_DATA, bundle, new UrlMetaParser(context));
	}

	/** GET_CONV_MEM_COUNT: member count (and members) of cid. */
	public ResponseType sendMessage(Context context, Bundle bundle) throws ServiceException, IOException {
		return send(SyncType.GET_CONV_MEM_COUNT, bundle, new ConversationUsersParser(context));
	}

	/** DELETE_PROFILE_IMAGE: removes the profile picture (login, session_id). */
	public ResponseType fetchSpotlight(Context context, Bundle bundle) throws ServiceException, IOException {
		// The caller supplies login and session_id; nothing is added from stored settings.
		return send(SyncType.DELETE_PROFILE_IMAGE, bundle, new MailStatusParser(context));
	}

	/** Save, follow and unfollow answers are read by type_string; topic_name_string names the topic. */
	private static TopicAndStoryParser topicAndStoryParser(Context context, Bundle bundle) {
		// getInt gives 0 and getString null for a missing key, so a Bundle without type_string is
		// read as type 0.
		return new TopicAndStoryParser(context, bundle.getInt("type_string"), bundle.getString("topic_name_string"));
	}

	private static ConversationListParser2 conversationListParser(Context context, Bundle bundle) {
		// The -1 default keeps a missing conv_type_id apart from a real 0.
		return new ConversationListParser2(context, bundle.getInt("conv_type_id", -1), bundle.getString("conv_type"));
	}

	/**
	 * Type 0 with mode 0 (the first page of listusersofconversation) replaces the stored members
	 * of the conversation; other pages and adds (conv_type_id 1795) keep them.
	 */
	private static ConvListUserParser convListUserParser(Context context, Bundle bundle) {
		// Calling equals on the literal makes a missing start give -1 instead of throwing.
		// Example: start "0" gives mode 0; start "20" or none gives -1; a missing conv_type_id
		// gives type 0.
		return new ConvListUserParser(context, bundle.getInt("conv_type_id"), "0".equals(bundle.getString("start")) ? 0 : -1);
	}

	/**
	 * Posts the values to {@code <host_api>?searchtype=<request>} and parses the answer; a null
	 * parser gives the raw body in resMessage.
	 */
	private ResponseType send(SyncType type, Bundle values, SettingsParser<? extends ResponseType> parser)
			throws ServiceException, IOException {
		// A searchtype from the caller wins. Otherwise the enum name is lower-cased with
		// Locale.US, so a device locale such as Turkish cannot change the letters: GET_MOBILE_OTP
		// becomes get_mobile_otp.
		String request = values != null && values.getString("searchtype") != null
				? values.getString("searchtype") : type.name().toLowerCase(Locale.US);
		// Every non-null value, searchtype included, becomes a text pair through String.valueOf,
		// so an int 1700 is posted as "1700".
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (values != null) {
			for (String key : values.keySet()) {
				Object value = values.get(key);
				if (value != null) {
					pairs.add(new BasicNameValuePair(key, String.valueOf(value)));
				}
			}
		}
		// The host is read from resources on every call through the application helper's context,
		// so send needs that helper set up first or it throws.
		String url = RediffApplication.appHelper.context.getString(R.string.host_api) + "?searchtype=" + request;
		// createPost is called on BaseHttpClient, so an executor of any other HttpExecutor type
		// ends in a ClassCastException here.
		HttpPost post = ((BaseHttpClient) client).createPost(url, pairs.toArray(new NameValuePair[0]));
		return client.execute(post, parser);
	}
}
