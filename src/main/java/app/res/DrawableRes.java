/*
 * Holds named int constants and nothing else: no methods, no instance state, only public static
 * final fields that other code reads by name. Each field is a compile-time constant, so Java
 * copies its value into every class that uses it at compile time; changing a number here only
 * reaches callers after they are recompiled. Declaration order does not follow numeric order, so
 * nothing should rely on a field's position to find its value or its neighbours.
 */
package app.res;

public final class DrawableRes {
    /**
     * These first entries are larger than the abc_ block further down. For example,
     * ic_action_cancel is 2131231881 and abc_ab_share_pack_mtrl_alpha is 2131230732, so sorting by
     * value would reorder the fields.
     */
    public static final int ic_action_cancel = 2131231881;
    public static final int ic_action_search = 2131231915;

    public static final int ic_clock = 2131231952;

    public static final int ic_stub = 2131232060;
    /**
     * The five rect_ fields take consecutive values, from 2131232152 to 2131232156. Each is still
     * its own constant. Code that steps through them by adding 1 would depend on this exact run
     * being kept.
     */
    public static final int rect_complete = 2131232152;
    public static final int rect_error = 2131232153;
    public static final int rect_normal = 2131232154;
    public static final int rect_pressed = 2131232155;
    public static final int rect_progress = 2131232156;
    /**
     * Within the abc_ block the values rise with declaration order but leave gaps. For example,
     * abc_btn_check_material is 2131230735 and the next field is 2131230737. Adjacent names
     * therefore do not imply adjacent values.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230732;
    public static final int abc_action_bar_item_background_material = 2131230733;
    public static final int abc_btn_borderless_material = 2131230734;
    public static final int abc_btn_check_material = 2131230735;
    /**
     * The numeric suffixes _000 and _015 are part of the field names and carry no meaning in this
     * class.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230737;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230738;
    public static final int abc_btn_colored_material = 2131230739;
    public static final int abc_btn_default_mtrl_shape = 2131230740;
    public static final int abc_btn_radio_material = 2131230741;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230743;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230744;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230747;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230748;
    public static final int abc_cab_background_internal_bg = 2131230749;
    public static final int abc_cab_background_top_material = 2131230750;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230751;
    public static final int abc_control_background_material = 2131230752;
    public static final int abc_dialog_material_background = 2131230753;
    public static final int abc_edit_text_material = 2131230754;
    public static final int abc_ic_ab_back_material = 2131230755;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230757;
    public static final int abc_ic_clear_material = 2131230758;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230759;
    public static final int abc_ic_go_search_api_material = 2131230760;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230761;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230762;
    public static final int abc_ic_menu_overflow_material = 2131230763;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230764;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230765;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230766;
    public static final int abc_ic_search_api_material = 2131230767;
    public static final int abc_ic_star_black_16dp = 2131230768;
    public static final int abc_ic_star_black_36dp = 2131230769;
    public static final int abc_ic_star_black_48dp = 2131230770;
    public static final int abc_ic_star_half_black_16dp = 2131230771;
    public static final int abc_ic_star_half_black_36dp = 2131230772;
    public static final int abc_ic_star_half_black_48dp = 2131230773;
    public static final int abc_ic_voice_search_api_material = 2131230774;
    public static final int abc_item_background_holo_dark = 2131230775;
    public static final int abc_item_background_holo_light = 2131230776;
    public static final int abc_list_divider_material = 2131230777;
    public static final int abc_list_divider_mtrl_alpha = 2131230778;
    public static final int abc_list_focused_holo = 2131230779;
    public static final int abc_list_longpressed_holo = 2131230780;
    public static final int abc_list_pressed_holo_dark = 2131230781;
    public static final int abc_list_pressed_holo_light = 2131230782;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230783;
    public static final int abc_list_selector_background_transition_holo_light = 2131230784;
    public static final int abc_list_selector_disabled_holo_dark = 2131230785;
    public static final int abc_list_selector_disabled_holo_light = 2131230786;
    public static final int abc_list_selector_holo_dark = 2131230787;
    public static final int abc_list_selector_holo_light = 2131230788;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230789;
    public static final int abc_popup_background_mtrl_mult = 2131230790;
    public static final int abc_ratingbar_indicator_material = 2131230791;
    public static final int abc_ratingbar_material = 2131230792;
    public static final int abc_ratingbar_small_material = 2131230793;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230794;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230795;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230796;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230797;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230798;
    public static final int abc_seekbar_thumb_material = 2131230799;
    public static final int abc_seekbar_tick_mark_material = 2131230800;
    public static final int abc_seekbar_track_material = 2131230801;
    public static final int abc_spinner_mtrl_am_alpha = 2131230802;
    public static final int abc_spinner_textfield_background_material = 2131230803;
    public static final int abc_switch_thumb_material = 2131230804;
    public static final int abc_switch_track_mtrl_alpha = 2131230805;
    public static final int abc_tab_indicator_material = 2131230806;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230807;
    public static final int abc_text_cursor_material = 2131230808;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230809;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230810;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230811;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230812;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230813;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230814;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230815;
    public static final int abc_textfield_default_mtrl_alpha = 2131230816;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230817;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230818;
    public static final int abc_textfield_search_material = 2131230819;
    public static final int abc_vector_test = 2131230820;
    /**
     * The apptheme_ fields also skip values: 2131230823 jumps to 2131230827. Renaming or removing
     * one leaves the others unchanged.
     */
    public static final int apptheme_edit_text_holo_light = 2131230823;
    public static final int apptheme_textfield_activated_holo_light = 2131230827;
    public static final int apptheme_textfield_default_holo_light = 2131230828;
    public static final int apptheme_textfield_disabled_focused_holo_light = 2131230829;
    public static final int apptheme_textfield_disabled_holo_light = 2131230830;
    public static final int apptheme_textfield_focused_holo_light = 2131230831;
    public static final int avd_hide_password = 2131230836;
    public static final int avd_show_password = 2131230837;
    public static final int background_button_float = 2131230838;
    public static final int btn_cab_done_default_ribbit = 2131230859;
    public static final int btn_cab_done_focused_ribbit = 2131230860;
    public static final int btn_cab_done_pressed_ribbit = 2131230861;
    public static final int btn_cab_done_ribbit = 2131230862;
    public static final int bulb_lit = 2131230878;
    public static final int bulb_unlit = 2131230879;
    public static final int button_custom = 2131230881;
    public static final int button_divider = 2131230883;
    public static final int button_round_corner = 2131230886;
    public static final int button_round_corner_semi_grey = 2131230887;

    public static final int cursor_color = 2131230924;
    public static final int design_bottom_navigation_item_background = 2131230926;
    public static final int design_fab_background = 2131230927;
    public static final int design_ic_visibility = 2131230928;
    public static final int design_ic_visibility_off = 2131230929;
    public static final int design_password_eye = 2131230930;
    public static final int design_snackbar_background = 2131230931;
    public static final int drawer_shadow = 2131230941;
    public static final int expander_group = 2131231853;
    public static final int expander_ic_maximized = 2131231854;
    public static final int expander_ic_minimized = 2131231855;

    public static final int float_button_shadow1 = 2131231861;
    public static final int gradient_navdrawer = 2131231870;
    public static final int ic_action_new = 2131231912;
    public static final int ic_action_search_default = 2131231916;
    public static final int ic_drawer = 2131231960;
    public static final int ic_empty = 2131231982;

    public static final int ic_error = 2131231983;
    public static final int ic_mtrl_chip_checked_black = 2131232021;
    public static final int ic_mtrl_chip_checked_circle = 2131232022;
    public static final int ic_mtrl_chip_close_circle = 2131232023;
    public static final int ic_navigation_more_vert = 2131232028;

    public static final int ic_rbol_transparent = 2131232048;
    public static final int ic_search_default = 2131232052;
    public static final int icon_edgefeed_white8 = 2131232063;
    public static final int icon_following_white8 = 2131232064;
    public static final int icon_gurucentral_white8 = 2131232065;
    public static final int icon_help_white = 2131232066;
    public static final int icon_login_white = 2131232067;
    public static final int icon_money_white8 = 2131232068;
    public static final int icon_recap_white8 = 2131232069;
    public static final int icon_settings_white8 = 2131232070;
    public static final int icon_stories_white8 = 2131232071;
    public static final int mtrl_snackbar_background = 2131232082;

    public static final int mtrl_tabs_default_indicator = 2131232083;
    public static final int navdrawer_listselector = 2131232085;
    public static final int navigation_empty_icon = 2131232086;
    public static final int notification_action_background = 2131232103;
    public static final int notification_bg = 2131232104;

    public static final int notification_bg_low = 2131232105;
    public static final int notification_bg_low_normal = 2131232106;
    public static final int notification_bg_low_pressed = 2131232107;
    public static final int notification_bg_normal = 2131232108;
    public static final int notification_bg_normal_pressed = 2131232109;
    public static final int notification_icon_background = 2131232110;
    public static final int notification_template_icon_bg = 2131232111;
    public static final int notification_template_icon_low_bg = 2131232112;
    public static final int notification_tile_bg = 2131232113;
    public static final int notify_panel_notification_icon_bg = 2131232114;

    public static final int pager_background_left = 2131232146;
    public static final int pager_background_right = 2131232147;
    public static final int pager_background_strip = 2131232148;
    public static final int preferences_listselector = 2131232150;
    public static final int rbol_logo_1024_without_bg = 2131232151;
    /**
     * These two fields differ only by a trailing 1 in the name and hold consecutive values,
     * 2131232161 and 2131232162. They are separate constants, not aliases of one another.
     */
    public static final int rediffbol__icon_1024x1024_2_white = 2131232161;
    public static final int rediffbol__icon_1024x1024_2_white1 = 2131232162;

    public static final int rounded_corner = 2131232171;
    public static final int sb__tablet_bkgnd = 2131232173;
    public static final int show_pass = 2131232175;
    public static final int spinner_ab_default_ribbit = 2131232181;
    public static final int spinner_ab_disabled_ribbit = 2131232182;
    public static final int spinner_ab_focused_ribbit = 2131232183;
    public static final int spinner_ab_pressed_ribbit = 2131232184;
    public static final int spinner_background_ab_ribbit = 2131232185;
    public static final int splash_icon = 2131232186;
    public static final int tooltip_frame_dark = 2131232194;

    /**
     * This is the largest value here, 2131232195, and the smallest is 2131230732. Both lie below
     * Integer.MAX_VALUE (2147483647), so every constant fits in an int without overflow.
     */
    public static final int tooltip_frame_light = 2131232195;
}
