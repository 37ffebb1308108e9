/*
 * Holds named int constants that the rest of the program refers to instead of writing the numbers
 * directly. Every member is public static final with a literal initializer, so each is a
 * compile-time constant that Java copies into the class files of the code that uses it. A changed
 * value therefore takes effect only in code recompiled against this class. There are no methods or
 * state, and nothing here reads or changes these values at run time. The declarations run in
 * strictly ascending numeric order, so no two names share a value.
 */
package app.res;

/**
 * Declared final so no subclass can be made of it. Every member is static, so callers reach a
 * value as Strings.name without creating an instance, and the values need no setup or call order.
 */
public final class Strings {
	/**
	 * The names with the abc_ prefix form an unbroken run from 2131689479 to 2131689505, one apart
	 * per line, so abc_action_bar_up_description is 2131689479 + 1 = 2131689480.
	 */
	public static final int abc_action_bar_home_description = 2131689479;
	public static final int abc_action_bar_up_description = 2131689480;
	public static final int abc_action_menu_overflow_description = 2131689481;
	public static final int abc_action_mode_done = 2131689482;
	public static final int abc_activity_chooser_view_see_all = 2131689483;
	public static final int abc_activitychooserview_choose_application = 2131689484;
	public static final int abc_capital_off = 2131689485;
	public static final int abc_capital_on = 2131689486;
	public static final int abc_menu_alt_shortcut_label = 2131689487;
	public static final int abc_menu_ctrl_shortcut_label = 2131689488;
	public static final int abc_menu_delete_shortcut_label = 2131689489;
	public static final int abc_menu_enter_shortcut_label = 2131689490;
	public static final int abc_menu_function_shortcut_label = 2131689491;
	public static final int abc_menu_meta_shortcut_label = 2131689492;
	public static final int abc_menu_shift_shortcut_label = 2131689493;
	public static final int abc_menu_space_shortcut_label = 2131689494;
	public static final int abc_menu_sym_shortcut_label = 2131689495;
	public static final int abc_prepend_shortcut_label = 2131689496;
	public static final int abc_search_hint = 2131689497;
	public static final int abc_searchview_description_clear = 2131689498;
	public static final int abc_searchview_description_query = 2131689499;
	public static final int abc_searchview_description_search = 2131689500;
	public static final int abc_searchview_description_submit = 2131689501;
	public static final int abc_searchview_description_voice = 2131689502;
	public static final int abc_shareactionprovider_share_with = 2131689503;
	public static final int abc_shareactionprovider_share_with_application = 2131689504;
	public static final int abc_toolbar_collapse_description = 2131689505;
	/**
	 * After that run the values start to skip. aboutme is 2131689506 and accept_eula is
	 * 2131689508, leaving 2131689507 unused by any name here. app_name then jumps from
	 * accountType's 2131689510 to 2131689573, a gap of 63. Code should use the names rather than
	 * assume that neighbouring constants differ by one.
	 */
	public static final int aboutme = 2131689506;
	public static final int accept_eula = 2131689508;
	public static final int accountType = 2131689510;
	public static final int app_name = 2131689573;
	public static final int appbar_scrolling_view_behavior = 2131689574;
	public static final int area_code = 2131689579;
	public static final int authors_select = 2131689583;
	public static final int blank = 2131689590;
	public static final int bottom_sheet_behavior = 2131689609;
	public static final int call_me = 2131689616;
	public static final int cancel = 2131689620;
	public static final int cancel_button_label = 2131689621;
	public static final int catagory = 2131689623;
	public static final int catagory_select = 2131689624;
	public static final int character_counter_content_description = 2131689628;
	public static final int character_counter_pattern = 2131689629;
	/**
	 * The com_parse_ui_ group is contiguous again, 2131689641 through 2131689646, six names for
	 * six values.
	 */
	public static final int com_parse_ui_forgot_password_button_label = 2131689641;
	public static final int com_parse_ui_login_help_email_input_hint = 2131689642;
	public static final int com_parse_ui_login_help_email_sent = 2131689643;
	public static final int com_parse_ui_login_help_instructions = 2131689644;
	public static final int com_parse_ui_login_help_login_again_button_label = 2131689645;
	public static final int com_parse_ui_login_help_submit_failed_unknown = 2131689646;
	/**
	 * The confirm_phone_number_ group runs contiguously from 2131689667 to 2131689674, eight
	 * values in the same order as the names are listed.
	 */
	public static final int confirm_phone_number_call_instead = 2131689667;
	public static final int confirm_phone_number_country_code = 2131689668;
	public static final int confirm_phone_number_explanation = 2131689669;
	public static final int confirm_phone_number_getotp = 2131689670;
	public static final int confirm_phone_number_phone_number_field = 2131689671;
	public static final int confirm_phone_number_select_country_code_dialog_title = 2131689672;
	public static final int confirm_phone_number_verification_code = 2131689673;
	public static final int confirm_phone_number_verify = 2131689674;
	/**
	 * connection_dateFormat and dateFormat are separate constants with different values,
	 * 2131689677 and 2131689695, so swapping one name for the other changes which value a caller
	 * passes.
	 */
	public static final int connection_dateFormat = 2131689677;
	public static final int connection_lost = 2131689678;
	public static final int contentprovider_authority = 2131689680;
	public static final int copy_device_id_lbl = 2131689684;
	public static final int dateFormat = 2131689695;
	public static final int decline_eula = 2131689696;
	public static final int default_progressbar = 2131689699;
	public static final int description_button_divider = 2131689705;
	public static final int drawer_close = 2131689727;
	public static final int drawer_open = 2131689728;
	public static final int email_button_loading = 2131689739;
	public static final int email_hint = 2131689740;
	public static final int email_taken_toast = 2131689741;
	public static final int email_verification_instructions_text = 2131689742;
	public static final int enter_email_hint = 2131689758;
	public static final int enter_name_hint = 2131689759;
	public static final int enter_password_hint = 2131689760;
	public static final int enter_username_hint = 2131689762;
	public static final int fab_transformation_scrim_behavior = 2131689781;
	public static final int fab_transformation_sheet_behavior = 2131689782;
	public static final int find_friends = 2131689793;
	public static final int forceclose = 2131689807;
	public static final int free_user_toast = 2131689808;
	public static final int friends_context_add_friend = 2131689809;
	public static final int gridview = 2131689818;
	public static final int hide = 2131689825;
	public static final int hide_bottom_view_on_scroll_behavior = 2131689826;
	public static final int imagecd = 2131689836;
	public static final int invalid_email_toast = 2131689840;
	public static final int invalid_login_message = 2131689841;
	public static final int invalid_otp = 2131689842;
	public static final int invalid_phone_number = 2131689843;
	public static final int listview = 2131689872;
	public static final int loading = 2131689874;
	/**
	 * The login_ names are not one run: login_btn_label_next through login_button_success cover
	 * 2131689887 to 2131689890, and login_error_message then starts at 2131689893.
	 */
	public static final int login_btn_label_next = 2131689887;
	public static final int login_button_label = 2131689888;
	public static final int login_button_loading = 2131689889;
	public static final int login_button_success = 2131689890;
	public static final int login_error_message = 2131689893;
	public static final int login_error_title = 2131689894;
	public static final int login_subtitle = 2131689900;
	public static final int login_success = 2131689901;
	public static final int menu_continue = 2131689914;
	public static final int messageRecieved = 2131689925;
	public static final int mobile_number = 2131689931;
	public static final int model_tag_listitem = 2131689932;
	public static final int mtrl_chip_close_icon_content_description = 2131689942;
	public static final int mystore_password = 2131689943;
	public static final int name_hint = 2131689944;
	public static final int navigation_drawer = 2131689945;
	public static final int new_sign_up = 2131689947;
	public static final int no = 2131689950;
	public static final int no_email_toast = 2131689952;
	public static final int no_emaill_username_toast = 2131689953;
	public static final int no_network_connection_toast = 2131689957;
	public static final int no_password_toast = 2131689960;
	public static final int no_username_toast = 2131689968;
	public static final int notification = 2131689990;
	public static final int notifyTitle = 2131689995;
	public static final int notifyTitle_connectionLost = 2131689996;
	public static final int ok = 2131689997;
	public static final int ondraweropened = 2131689998;
	public static final int onnavitemselected = 2131689999;
	public static final int password_helper_text = 2131690004;
	public static final int password_hint = 2131690005;
	public static final int password_toggle_content_description = 2131690006;
	/**
	 * The four path_password_ names take 2131690007 to 2131690010 in the order listed.
	 */
	public static final int path_password_eye = 2131690007;
	public static final int path_password_eye_mask_strike_through = 2131690008;
	public static final int path_password_eye_mask_visible = 2131690009;
	public static final int path_password_strike_through = 2131690010;
	/**
	 * popup_item_1 through popup_item_4 take the consecutive values 2131690019 to 2131690022, so
	 * popup_item_3 equals popup_item_1 + 2. Inserting another name between them with its own value
	 * would break that run.
	 */
	public static final int popup_item_1 = 2131690019;
	public static final int popup_item_2 = 2131690020;
	public static final int popup_item_3 = 2131690021;
	public static final int popup_item_4 = 2131690022;
	/**
	 * push_error is 2131690050 and push_unregistered is 2131690052, leaving 2131690051 between
	 * them without a name.
	 */
	public static final int push_error = 2131690050;
	public static final int push_unregistered = 2131690052;
	public static final int report = 2131690060;
	public static final int retry = 2131690062;
	public static final int save = 2131690067;
	public static final int search = 2131690071;
	public static final int search_hint = 2131690075;
	public static final int search_menu_title = 2131690078;
	public static final int section_select = 2131690083;
	public static final int send_sms = 2131690088;
	/**
	 * server_register_error through server_unregistered are five consecutive values, 2131690090 to
	 * 2131690094, listed in that order.
	 */
	public static final int server_register_error = 2131690090;
	public static final int server_registered = 2131690091;
	public static final int server_registering = 2131690092;
	public static final int server_unregister_error = 2131690093;
	public static final int server_unregistered = 2131690094;
	/**
	 * settings_authority and stub_authority, like contentprovider_authority, are plain int
	 * constants here, and this class holds no text for any of them.
	 */
	public static final int settings_authority = 2131690096;
	public static final int show = 2131690104;
	public static final int show_password = 2131690105;
	public static final int sign_up = 2131690106;
	public static final int sign_up_text = 2131690107;
	public static final int signup_button_loading = 2131690108;
	public static final int sorry = 2131690117;
	public static final int staggeredview = 2131690120;
	public static final int starred_item = 2131690121;
	public static final int status_bar_notification_info_overflow = 2131690122;
	public static final int stub_authority = 2131690134;
	public static final int submit = 2131690135;
	/**
	 * timestamp is 2131690147 and title_eula is 2131690161, a gap of 14 with no names between
	 * them.
	 */
	public static final int timestamp = 2131690147;
	public static final int title_eula = 2131690161;
	public static final int title_text = 2131690165;
	/**
	 * In the toast_ block, toast_pub_success is 2131690168 and toast_sub_failed is 2131690170, so
	 * 2131690169 is skipped between them. The remaining pub, sub and unsub values are consecutive.
	 */
	public static final int toast_disconnected = 2131690166;
	public static final int toast_pub_failed = 2131690167;
	public static final int toast_pub_success = 2131690168;
	public static final int toast_sub_failed = 2131690170;
	public static final int toast_sub_success = 2131690171;
	public static final int toast_unsub_failed = 2131690172;
	public static final int toast_unsub_success = 2131690173;
	public static final int username_hint = 2131690191;
	public static final int username_taken_toast = 2131690192;
	public static final int verify_button_loading = 2131690194;
	public static final int verify_number = 2131690195;
	public static final int view_imageview_contentdesc = 2131690208;
	public static final int view_tag_listitem = 2131690209;
	/**
	 * yes carries the largest value in the class, 2131690213. A constant added after it keeps the
	 * ascending order only if its value is larger.
	 */
	public static final int yes = 2131690213;
}
