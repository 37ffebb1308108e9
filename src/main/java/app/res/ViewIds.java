/*
 * Gives fixed int values to UI-related names so other code can refer to them by name instead of by
 * number. Each field is a public static final int set from a literal, so it is a compile-time
 * constant: reading one does not run class initialization, and the value is copied into every
 * class that uses it, so changing a number here only reaches callers once they are recompiled.
 * Every value lies between 2131296259 and 2131297412, below both ScreenIds values, so an int from
 * this class never equals one from ScreenIds.
 */
package app.res;

/**
 * Because every field is a constant with its own value, any of them can be a case label in a
 * switch, and two labels from this class in one switch never collide as duplicate cases.
 */
public final class ViewIds {
    /**
     * Apart from this field, each value is larger than the one declared just before it. This
     * value, 2131297143, still fits the ASCII order of the names: it falls between
     * sms_verification_code_confirmation_button (2131297142) and snackButton (2131297144), because
     * "sm" sorts before "sn" and "snackBa" sorts before "snackBu".
     */
    public static final int snackBar = 2131297143;
    /**
     * This is the smallest value in the class. Names starting with a capital letter come first,
     * since ASCII puts uppercase before lowercase.
     */
    public static final int CropOverlayView = 2131296259;
    public static final int ImageView_image = 2131296262;
    /**
     * The three ripple groups and RelativeLayout1 form one unbroken run, 2131296264 through
     * 2131296273. Only inside a run like this does adding 1 to a value give the next field's
     * value.
     */
    public static final int MaterialRippleLayout1 = 2131296264;
    public static final int MaterialRippleLayout2 = 2131296265;
    public static final int MaterialRippleLayout3 = 2131296266;
    public static final int MaterialRippleLayoutCat1 = 2131296267;
    public static final int MaterialRippleLayoutCat2 = 2131296268;
    public static final int MaterialRippleLayoutCat3 = 2131296269;
    public static final int MaterialRippleLayoutChangelog1 = 2131296270;
    public static final int MaterialRippleLayoutChangelog2 = 2131296271;
    public static final int MaterialRippleLayoutChangelog3 = 2131296272;
    public static final int RelativeLayout1 = 2131296273;
    /**
     * The values jump from 2131296273 to 2131296322 here, so offsets computed across that gap hit
     * no field. The seven action_bar fields then run from 2131296322 to 2131296328 without a
     * break.
     */
    public static final int action_bar = 2131296322;
    public static final int action_bar_activity_content = 2131296323;
    public static final int action_bar_container = 2131296324;
    public static final int action_bar_root = 2131296325;
    public static final int action_bar_spinner = 2131296326;
    public static final int action_bar_subtitle = 2131296327;
    public static final int action_bar_title = 2131296328;
    public static final int action_container = 2131296335;
    public static final int action_context_bar = 2131296336;
    public static final int action_continue = 2131296337;
    public static final int action_divider = 2131296341;
    public static final int action_image = 2131296346;
    public static final int action_menu_divider = 2131296352;
    public static final int action_menu_presenter = 2131296353;
    public static final int action_mode_bar = 2131296356;
    public static final int action_mode_bar_stub = 2131296357;
    public static final int action_mode_close_button = 2131296358;
    public static final int action_search = 2131296369;
    public static final int action_text = 2131296375;
    public static final int actions = 2131296378;
    public static final int activity_chooser_view_content = 2131296379;
    /**
     * add, add_friends_activity_layout and add_user hold 2131296382 to 2131296384, one apart each.
     */
    public static final int add = 2131296382;
    public static final int add_friends_activity_layout = 2131296383;
    public static final int add_user = 2131296384;
    public static final int alertTitle = 2131296389;
    public static final int app_progress = 2131296392;
    public static final int async = 2131296394;
    public static final int auto = 2131296401;
    /**
     * The five b-prefixed buttons run from 2131296403 to 2131296407. They sort before black
     * because 'C', 'F', 'L' and 'S' are uppercase and come before 'l' in ASCII.
     */
    public static final int bCancel = 2131296403;
    public static final int bForgotPassword = 2131296404;
    public static final int bLogin = 2131296405;
    public static final int bSignUp = 2131296406;
    public static final int bSubmit = 2131296407;
    public static final int black = 2131296416;
    public static final int black_italic = 2131296417;
    public static final int blocking = 2131296418;
    public static final int bold = 2131296428;
    public static final int bold_italic = 2131296429;
    public static final int bottom = 2131296430;
    public static final int bottomLeft = 2131296431;
    public static final int bottomRight = 2131296432;
    /**
     * These values are not consecutive: btn_copy_device_id is 2131296450 but btn_dncancel is
     * 2131296452.
     */
    public static final int btn_cancel = 2131296449;
    public static final int btn_copy_device_id = 2131296450;
    public static final int btn_dncancel = 2131296452;
    public static final int btn_install = 2131296455;
    public static final int btn_ok = 2131296456;
    public static final int buttonDivider = 2131296460;
    public static final int buttonPanel = 2131296463;
    /**
     * From categories_dialog_toolbar (2131296494) through centerTop (2131296505), twelve fields
     * hold consecutive values, including category_input at 2131296500.
     */
    public static final int categories_dialog_toolbar = 2131296494;
    public static final int categories_footer_button = 2131296495;
    public static final int categories_negative = 2131296496;
    public static final int categories_neutral = 2131296497;
    public static final int categories_positive = 2131296498;
    public static final int categories_recyclerView = 2131296499;
    public static final int category_input = 2131296500;
    public static final int center = 2131296501;
    public static final int centerBottom = 2131296502;
    public static final int centerLeft = 2131296503;
    public static final int centerRight = 2131296504;
    public static final int centerTop = 2131296505;
    public static final int checkbox = 2131296521;
    public static final int chekbox_item = 2131296523;
    public static final int child_count = 2131296524;
    public static final int chronometer = 2131296526;
    public static final int circle = 2131296531;
    public static final int circles = 2131296532;
    /**
     * The six condensed fields hold 2131296539 through 2131296544 in name order.
     */
    public static final int condensed_bold = 2131296539;
    public static final int condensed_bold_italic = 2131296540;
    public static final int condensed_italic = 2131296541;
    public static final int condensed_light = 2131296542;
    public static final int condensed_light_italic = 2131296543;
    public static final int condensed_regular = 2131296544;
    public static final int container = 2131296548;
    public static final int content = 2131296549;
    public static final int contentPanel = 2131296550;
    public static final int coordinator = 2131296570;
    public static final int custom = 2131296574;
    public static final int customPanel = 2131296575;
    public static final int decor_content_parent = 2131296577;
    public static final int default_activity_button = 2131296578;
    /**
     * The five design fields run from 2131296586 to 2131296590.
     */
    public static final int design_bottom_sheet = 2131296586;
    public static final int design_menu_item_action_area = 2131296587;
    public static final int design_menu_item_action_area_stub = 2131296588;
    public static final int design_menu_item_text = 2131296589;
    public static final int design_navigation_view = 2131296590;
    /**
     * The four dialog fields run from 2131296595 to 2131296598.
     */
    public static final int dialog_edit_message = 2131296595;
    public static final int dialog_message = 2131296596;
    public static final int dialog_title = 2131296597;
    public static final int dialog_title_changelog = 2131296598;
    public static final int download_progress = 2131296607;
    public static final int editTextLayout = 2131296612;
    public static final int edit_query = 2131296615;
    public static final int end = 2131296645;
    /**
     * The three et fields hold 2131296649, 2131296650 and 2131296651.
     */
    public static final int etEmailField = 2131296649;
    public static final int etPasswordField = 2131296650;
    public static final int etUsernameField = 2131296651;
    public static final int expand_activities_button = 2131296657;
    public static final int expanded_menu = 2131296658;
    public static final int explist_indicator = 2131296659;
    public static final int fill = 2131296664;
    public static final int filled = 2131296667;
    public static final int fixed = 2131296669;
    public static final int footer_button = 2131296692;
    public static final int footer_changelog = 2131296693;
    public static final int forever = 2131296694;
    public static final int fragment_container = 2131296695;
    public static final int ghost_view = 2131296701;
    public static final int group_count = 2131296703;
    public static final int group_divider = 2131296704;
    public static final int highlight = 2131296754;
    /**
     * This home (2131296755) is a different value from ScreenIds.home (2131558408). If both
     * classes are statically imported on demand, a bare home becomes an ambiguous name and will
     * not compile, so qualify it with the class name.
     */
    public static final int home = 2131296755;
    public static final int icon = 2131296757;
    public static final int icon_group = 2131296759;
    public static final int image = 2131296763;
    /**
     * imageView1 (2131296773) comes before image_loaction (2131296781) because 'V' sorts before
     * '_' in ASCII.
     */
    public static final int imageView1 = 2131296773;
    public static final int image_loaction = 2131296781;
    public static final int info = 2131296816;
    public static final int italic = 2131296822;
    public static final int item_touch_helper_previous_elevation = 2131296823;
    public static final int labeled = 2131296839;
    public static final int largeLabel = 2131296841;
    public static final int layout_id = 2131296844;
    public static final int left = 2131296847;
    public static final int light = 2131296848;
    public static final int light_italic = 2131296849;
    /**
     * line1 and line3 hold consecutive values, 2131296850 and 2131296851, so a digit at the end of
     * a name tells nothing about the value.
     */
    public static final int line1 = 2131296850;
    public static final int line3 = 2131296851;
    /**
     * The camel-case names come before list_item because uppercase letters sort before '_'.
     */
    public static final int listItemTextView = 2131296856;
    public static final int listMode = 2131296857;
    public static final int list_item = 2131296863;
    public static final int list_item_child = 2131296864;
    public static final int list_item_text_child = 2131296865;
    public static final int list_item_text_view = 2131296866;
    public static final int location_layout_top = 2131296893;
    public static final int login_help_email_input = 2131296899;
    public static final int login_help_instructions = 2131296900;
    public static final int masked = 2131296908;
    public static final int material = 2131296909;
    public static final int medium = 2131296922;
    public static final int medium_italic = 2131296923;
    public static final int message = 2131296926;
    public static final int mini = 2131296932;
    public static final int mtrl_child_content_container = 2131296941;
    public static final int mtrl_internal_children_alpha_tag = 2131296942;
    public static final int multiply = 2131296943;
    public static final int nameField = 2131296945;
    public static final int navigation_header_container = 2131296947;
    /**
     * negative, negative_changelog, neutral and neutral_changelog run from 2131296949 to
     * 2131296952. positive and positive_changelog sit further on, at 2131296997 and 2131296998.
     */
    public static final int negative = 2131296949;
    public static final int negative_changelog = 2131296950;
    public static final int neutral = 2131296951;
    public static final int neutral_changelog = 2131296952;
    public static final int none = 2131296955;
    public static final int normal = 2131296958;
    public static final int notification_background = 2131296959;
    public static final int notification_main_column = 2131296960;
    public static final int notification_main_column_container = 2131296961;
    public static final int off = 2131296967;
    public static final int on = 2131296969;
    public static final int onTouch = 2131296970;
    public static final int outline = 2131296973;
    public static final int pager_indicator_container = 2131296977;
    public static final int parallax = 2131296978;
    public static final int parentPanel = 2131296980;
    public static final int parent_matrix = 2131296981;
    /**
     * The nine phone_number fields run from 2131296986 to 2131296994. The last is the progress
     * bar, which sorts after the confirmation fields because "verification" follows
     * "confirmation".
     */
    public static final int phone_number_confirmation_button = 2131296986;
    public static final int phone_number_confirmation_call_instead = 2131296987;
    public static final int phone_number_confirmation_country_code = 2131296988;
    public static final int phone_number_confirmation_explanation = 2131296989;
    public static final int phone_number_confirmation_layout = 2131296990;
    public static final int phone_number_confirmation_phone_number = 2131296991;
    public static final int phone_number_confirmation_scrollview = 2131296992;
    public static final int phone_number_confirmation_verification_code = 2131296993;
    public static final int phone_number_verification_code_progress_bar = 2131296994;
    public static final int pin = 2131296996;
    public static final int positive = 2131296997;
    public static final int positive_changelog = 2131296998;
    public static final int preview = 2131297001;
    /**
     * progress_circular (2131297015) is followed by 2131297017, so the progress fields are not one
     * run. progress_horizontal through radioButton, 2131297017 to 2131297021, are consecutive.
     */
    public static final int progress_circular = 2131297015;
    public static final int progress_horizontal = 2131297017;
    public static final int progress_layout = 2131297018;
    public static final int progress_text = 2131297019;
    public static final int radio = 2131297020;
    public static final int radioButton = 2131297021;
    public static final int rectangle = 2131297038;
    public static final int registration_cc = 2131297042;
    public static final int regular = 2131297043;
    public static final int right = 2131297054;
    public static final int right_icon = 2131297055;
    public static final int right_side = 2131297056;
    public static final int ring = 2131297057;
    public static final int rl_pwd_section = 2131297064;
    public static final int save_image_matrix = 2131297075;
    public static final int save_non_transition_alpha = 2131297076;
    public static final int save_scale_type = 2131297077;
    public static final int screen = 2131297080;
    public static final int scrollIndicatorDown = 2131297082;
    public static final int scrollIndicatorUp = 2131297083;
    public static final int scrollView = 2131297084;
    public static final int scrollable = 2131297086;
    /**
     * searchItemTextView (2131297087) sorts before search_badge (2131297089) because 'I' comes
     * before '_'. The search fields break between search_edit_frame (2131297093) and search_go_btn
     * (2131297096).
     */
    public static final int searchItemTextView = 2131297087;
    public static final int search_badge = 2131297089;
    public static final int search_bar = 2131297090;
    public static final int search_button = 2131297091;
    public static final int search_close_btn = 2131297092;
    public static final int search_edit_frame = 2131297093;
    public static final int search_go_btn = 2131297096;
    public static final int search_mag_icon = 2131297097;
    public static final int search_plate = 2131297098;
    public static final int search_src_text = 2131297099;
    public static final int search_voice_btn = 2131297100;
    public static final int select_dialog_listview = 2131297106;
    public static final int selected = 2131297107;
    public static final int shape_bacground = 2131297123;
    public static final int shortcut = 2131297125;
    public static final int show_password = 2131297129;
    public static final int smallLabel = 2131297141;
    public static final int sms_verification_code_confirmation_button = 2131297142;
    public static final int snackButton = 2131297144;
    public static final int snackContainer = 2131297145;
    public static final int snackMessage = 2131297146;
    /**
     * Java names are case-sensitive, so snackbar_action (2131297147) and snackbar_text
     * (2131297148) are separate fields from snackBar (2131297143) and snackButton (2131297144).
     */
    public static final int snackbar_action = 2131297147;
    public static final int snackbar_text = 2131297148;
    public static final int spacer = 2131297160;
    public static final int split_action_bar = 2131297161;
    /**
     * The three src fields run from 2131297164 to 2131297166.
     */
    public static final int src_atop = 2131297164;
    public static final int src_in = 2131297165;
    public static final int src_over = 2131297166;
    public static final int start = 2131297172;
    /**
     * The three status fields run from 2131297174 to 2131297176.
     */
    public static final int status_icon = 2131297174;
    public static final int status_progress = 2131297175;
    public static final int status_text = 2131297176;
    public static final int stretch = 2131297180;
    public static final int submenuarrow = 2131297181;
    public static final int submit_area = 2131297182;
    public static final int svg = 2131297184;
    public static final int swipe_refresh_Layout_filter = 2131297186;
    public static final int tabMode = 2131297202;
    /**
     * The three tag fields run from 2131297211 to 2131297213.
     */
    public static final int tag_transition_group = 2131297211;
    public static final int tag_unhandled_key_event_manager = 2131297212;
    public static final int tag_unhandled_key_listeners = 2131297213;
    /**
     * text and text2 hold adjacent values, 2131297219 and 2131297220.
     */
    public static final int text = 2131297219;
    public static final int text2 = 2131297220;
    public static final int textSpacerNoButtons = 2131297222;
    public static final int textSpacerNoTitle = 2131297223;
    public static final int text_input_password_toggle = 2131297231;
    public static final int text_plus_sign = 2131297234;
    /**
     * The three textinput fields hold 2131297236 to 2131297238, and thin, thin_italic and time
     * continue the run to 2131297241.
     */
    public static final int textinput_counter = 2131297236;
    public static final int textinput_error = 2131297237;
    public static final int textinput_helper_text = 2131297238;
    public static final int thin = 2131297239;
    public static final int thin_italic = 2131297240;
    public static final int time = 2131297241;
    public static final int time_text = 2131297247;
    public static final int title = 2131297249;
    public static final int titleDividerNoCustom = 2131297252;
    public static final int title_template = 2131297256;
    public static final int tooltip_id = 2131297266;
    /**
     * top is 2131297269, but topLeft, topPanel and topRight hold 2131297271 to 2131297273, in the
     * ASCII order 'L', 'P', 'R'.
     */
    public static final int top = 2131297269;
    public static final int topLeft = 2131297271;
    public static final int topPanel = 2131297272;
    public static final int topRight = 2131297273;
    public static final int touch_outside = 2131297288;
    /**
     * touch_outside (2131297288) and the five transition fields form a run up to 2131297293.
     */
    public static final int transition_current_scene = 2131297289;
    public static final int transition_layout_save = 2131297290;
    public static final int transition_position = 2131297291;
    public static final int transition_scene_layoutid_cache = 2131297292;
    public static final int transition_transform = 2131297293;
    /**
     * The three tv fields run from 2131297301 to 2131297303, and tv_categories follows at
     * 2131297308, since '_' sorts after uppercase letters.
     */
    public static final int tvSignUpText = 2131297301;
    public static final int tvSubtitle = 2131297302;
    public static final int tvTitle = 2131297303;
    public static final int tv_categories = 2131297308;
    public static final int tv_location_item_title = 2131297327;
    public static final int txt = 2131297363;
    public static final int uniform = 2131297367;
    public static final int unlabeled = 2131297368;
    public static final int up = 2131297370;
    public static final int view_offset_helper = 2131297391;
    public static final int visible = 2131297392;
    public static final int water_drop = 2131297394;
    public static final int webview_changelog = 2131297398;
    /**
     * wrapper_layout_radio, at 2131297412, is the largest value. Integer.MAX_VALUE minus
     * 2131297412 leaves only 16186235, so adding a larger offset to any value here wraps around to
     * a negative int.
     */
    public static final int wrap_content = 2131297409;
    public static final int wrapper_layout = 2131297411;
    public static final int wrapper_layout_radio = 2131297412;
}
