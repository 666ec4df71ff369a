/*
 * Named int constants, grouped into five nested holder classes for dimension, drawable, view,
 * layout and string resource identifiers, let callers refer to a resource by field name instead of
 * by raw number. Nothing is computed: every member is a static final int, and there are no methods
 * to call or instances to create. Most values are written inline as compile-time constants. A
 * subset in each group is left blank in its declaration and filled in by that group's static
 * block, which changes how and when the value is read. Within each group the numbers rise down the
 * list, and the five groups occupy separate numeric bands.
 */
package co.mellevel.lib.rate;

/**
 * Applies to the outer class and, through nesting, to all five holder classes, so compiler and IDE
 * warnings about the constant names below are silenced at every level; it affects diagnostics
 * only, never any value.
 */
@SuppressWarnings("all")
public final class RateResources {

  /**
   * Holds the dimension identifiers, from 2131099648 for the first entry to 2131099870 for the
   * last; every value in the next group is higher, so a dimension ID here can never equal a
   * drawable ID. Only reading ac_rate_dialog_height initializes this class, because reads of the
   * inline constants are folded into the caller at compile time.
   */
  public static final class DimenIds {

    /**
     * Entries are listed in name order with capitals sorting before lower case, which is why
     * BtnTextSize and FeedbackBtnHeight come first; the numbers climb with that order, starting
     * here at 2131099648.
     */
    public static final int BtnTextSize = 2131099648;

    public static final int FeedbackBtnHeight = 2131099649;

    /**
     * The run of names beginning with abc_ takes consecutive numbers from 2131099650 up to
     * 2131099723 with no gaps; after it the sequence skips straight to 2131099728, so neighbouring
     * constants cannot be assumed to differ by one.
     */
    public static final int abc_action_bar_content_inset_material = 2131099650;

    public static final int abc_action_bar_content_inset_with_nav = 2131099651;

    public static final int abc_action_bar_default_height_material = 2131099652;

    public static final int abc_action_bar_default_padding_end_material = 2131099653;

    public static final int abc_action_bar_default_padding_start_material = 2131099654;

    public static final int abc_action_bar_elevation_material = 2131099655;

    public static final int abc_action_bar_icon_vertical_padding_material = 2131099656;

    public static final int abc_action_bar_overflow_padding_end_material = 2131099657;

    public static final int abc_action_bar_overflow_padding_start_material = 2131099658;

    public static final int abc_action_bar_progress_bar_size = 2131099659;

    public static final int abc_action_bar_stacked_max_height = 2131099660;

    public static final int abc_action_bar_stacked_tab_max_width = 2131099661;

    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099662;

    public static final int abc_action_bar_subtitle_top_margin_material = 2131099663;

    public static final int abc_action_button_min_height_material = 2131099664;

    public static final int abc_action_button_min_width_material = 2131099665;

    public static final int abc_action_button_min_width_overflow_material = 2131099666;

    public static final int abc_alert_dialog_button_bar_height = 2131099667;

    public static final int abc_button_inset_horizontal_material = 2131099668;

    public static final int abc_button_inset_vertical_material = 2131099669;

    public static final int abc_button_padding_horizontal_material = 2131099670;

    public static final int abc_button_padding_vertical_material = 2131099671;

    public static final int abc_cascading_menus_min_smallest_width = 2131099672;

    public static final int abc_config_prefDialogWidth = 2131099673;

    public static final int abc_control_corner_material = 2131099674;

    public static final int abc_control_inset_material = 2131099675;

    public static final int abc_control_padding_material = 2131099676;

    public static final int abc_dialog_fixed_height_major = 2131099677;

    public static final int abc_dialog_fixed_height_minor = 2131099678;

    public static final int abc_dialog_fixed_width_major = 2131099679;

    public static final int abc_dialog_fixed_width_minor = 2131099680;

    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099681;

    public static final int abc_dialog_list_padding_top_no_title = 2131099682;

    public static final int abc_dialog_min_width_major = 2131099683;

    public static final int abc_dialog_min_width_minor = 2131099684;

    public static final int abc_dialog_padding_material = 2131099685;

    public static final int abc_dialog_padding_top_material = 2131099686;

    public static final int abc_dialog_title_divider_material = 2131099687;

    /**
     * A similar name appears further down as disabled_alpha_material_dark at 2131099800, while
     * this one is 2131099688; they are separate constants, so using one name in place of the other
     * selects a different resource without any compile error.
     */
    public static final int abc_disabled_alpha_material_dark = 2131099688;

    public static final int abc_disabled_alpha_material_light = 2131099689;

    public static final int abc_dropdownitem_icon_width = 2131099690;

    public static final int abc_dropdownitem_text_padding_left = 2131099691;

    public static final int abc_dropdownitem_text_padding_right = 2131099692;

    public static final int abc_edit_text_inset_bottom_material = 2131099693;

    public static final int abc_edit_text_inset_horizontal_material = 2131099694;

    public static final int abc_edit_text_inset_top_material = 2131099695;

    public static final int abc_floating_window_z = 2131099696;

    public static final int abc_list_item_padding_horizontal_material = 2131099697;

    public static final int abc_panel_menu_list_width = 2131099698;

    public static final int abc_progress_bar_height_material = 2131099699;

    public static final int abc_search_view_preferred_height = 2131099700;

    public static final int abc_search_view_preferred_width = 2131099701;

    public static final int abc_seekbar_track_background_height_material = 2131099702;

    public static final int abc_seekbar_track_progress_height_material = 2131099703;

    public static final int abc_select_dialog_padding_start_material = 2131099704;

    public static final int abc_switch_padding = 2131099705;

    public static final int abc_text_size_body_1_material = 2131099706;

    public static final int abc_text_size_body_2_material = 2131099707;

    public static final int abc_text_size_button_material = 2131099708;

    public static final int abc_text_size_caption_material = 2131099709;

    public static final int abc_text_size_display_1_material = 2131099710;

    public static final int abc_text_size_display_2_material = 2131099711;

    public static final int abc_text_size_display_3_material = 2131099712;

    public static final int abc_text_size_display_4_material = 2131099713;

    public static final int abc_text_size_headline_material = 2131099714;

    public static final int abc_text_size_large_material = 2131099715;

    public static final int abc_text_size_medium_material = 2131099716;

    public static final int abc_text_size_menu_header_material = 2131099717;

    public static final int abc_text_size_menu_material = 2131099718;

    public static final int abc_text_size_small_material = 2131099719;

    public static final int abc_text_size_subhead_material = 2131099720;

    public static final int abc_text_size_subtitle_material_toolbar = 2131099721;

    public static final int abc_text_size_title_material = 2131099722;

    public static final int abc_text_size_title_material_toolbar = 2131099723;

    /**
     * Declared without a value, so it is not a compile-time constant: callers read the field at
     * run time, which initializes DimenIds and runs the static block that stores 2131099728. For
     * the same reason this name cannot be a switch case label or an annotation value, unlike
     * ac_rate_height below. Java requires the static block to assign it exactly once; dropping
     * that assignment is a compile error.
     */
    public static final int ac_rate_dialog_height;

    /**
     * Inline, so 2131099729 is copied into each class that uses it when that class is compiled,
     * and changing the number here reaches already compiled callers only after they are rebuilt.
     * It sits one above ac_rate_dialog_height, keeping the rising order even though that neighbour
     * is set in the static block.
     */
    public static final int ac_rate_height = 2131099729;

    public static final int baseMargin = 2131099733;

    public static final int compat_button_inset_horizontal_material = 2131099755;

    public static final int compat_button_inset_vertical_material = 2131099756;

    public static final int compat_button_padding_horizontal_material = 2131099757;

    public static final int compat_button_padding_vertical_material = 2131099758;

    public static final int compat_control_corner_material = 2131099759;

    public static final int disabled_alpha_material_dark = 2131099800;

    public static final int disabled_alpha_material_light = 2131099801;

    public static final int highlight_alpha_material_colored = 2131099807;

    public static final int highlight_alpha_material_dark = 2131099808;

    public static final int highlight_alpha_material_light = 2131099809;

    public static final int hint_alpha_material_dark = 2131099810;

    public static final int hint_alpha_material_light = 2131099811;

    public static final int hint_pressed_alpha_material_dark = 2131099812;

    public static final int hint_pressed_alpha_material_light = 2131099813;

    /**
     * Like ac_rate_height, rate_padding_top and rate_width, this is an ordinary inline constant;
     * in this group only ac_rate_dialog_height is deferred to the static block.
     */
    public static final int margin_ac_rate = 2131099838;

    public static final int notification_action_icon_size = 2131099841;

    public static final int notification_action_text_size = 2131099842;

    public static final int notification_big_circle_margin = 2131099843;

    public static final int notification_content_margin_start = 2131099844;

    public static final int notification_large_icon_height = 2131099845;

    public static final int notification_large_icon_width = 2131099846;

    public static final int notification_main_column_padding_top = 2131099847;

    public static final int notification_media_narrow_margin = 2131099848;

    public static final int notification_right_icon_size = 2131099849;

    public static final int notification_right_side_padding_top = 2131099850;

    public static final int notification_small_icon_background_padding = 2131099851;

    public static final int notification_small_icon_size_as_large = 2131099852;

    public static final int notification_subtext_size = 2131099853;

    public static final int notification_top_pad = 2131099854;

    public static final int notification_top_pad_large_text = 2131099855;

    public static final int rate_padding_top = 2131099856;

    public static final int rate_us_magin_top = 2131099857;

    public static final int rate_width = 2131099858;

    public static final int text_14sp = 2131099861;

    public static final int titleTextSize = 2131099862;

    public static final int tooltip_corner_radius = 2131099863;

    public static final int tooltip_horizontal_padding = 2131099864;

    public static final int tooltip_margin = 2131099865;

    public static final int tooltip_precise_anchor_extra_offset = 2131099866;

    public static final int tooltip_precise_anchor_threshold = 2131099867;

    public static final int tooltip_vertical_padding = 2131099868;

    public static final int tooltip_y_offset_non_touch = 2131099869;

    public static final int tooltip_y_offset_touch = 2131099870;

    static {
      // Runs once, the first time DimenIds is initialized, and supplies the only value in this
      // group not written inline. The field is blank final, so this is the single permitted
      // assignment; a second assignment, or a read by simple name before this line inside the
      // initializer, would be rejected by the compiler.
      ac_rate_dialog_height = 2131099728;
    }
  }

  /**
   * Holds drawable identifiers in the band 2131165190 to 2131165577, above every dimension ID and
   * below every view ID. Six star-image entries are left blank and set in the static block at the
   * end, so only those six trigger class initialization when read, and only those six are unusable
   * as switch case labels.
   */
  public static final class DrawableIds {

    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

    public static final int abc_action_bar_item_background_material = 2131165191;

    public static final int abc_btn_borderless_material = 2131165192;

    public static final int abc_btn_check_material = 2131165193;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131165194;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165195;

    public static final int abc_btn_colored_material = 2131165196;

    public static final int abc_btn_default_mtrl_shape = 2131165197;

    public static final int abc_btn_radio_material = 2131165198;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165199;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165200;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165201;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165202;

    public static final int abc_cab_background_internal_bg = 2131165203;

    public static final int abc_cab_background_top_material = 2131165204;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165205;

    public static final int abc_control_background_material = 2131165206;

    public static final int abc_dialog_material_background = 2131165207;

    public static final int abc_edit_text_material = 2131165208;

    public static final int abc_ic_ab_back_material = 2131165209;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165210;

    public static final int abc_ic_clear_material = 2131165211;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165212;

    public static final int abc_ic_go_search_api_material = 2131165213;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165214;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165215;

    public static final int abc_ic_menu_overflow_material = 2131165216;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165217;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165218;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165219;

    public static final int abc_ic_search_api_material = 2131165220;

    /**
     * These six take consecutive numbers 2131165221 through 2131165226, the star_black names first
     * and the star_half_black names after, following name order rather than pairing by size.
     */
    public static final int abc_ic_star_black_16dp = 2131165221;

    public static final int abc_ic_star_black_36dp = 2131165222;

    public static final int abc_ic_star_black_48dp = 2131165223;

    public static final int abc_ic_star_half_black_16dp = 2131165224;

    public static final int abc_ic_star_half_black_36dp = 2131165225;

    public static final int abc_ic_star_half_black_48dp = 2131165226;

    public static final int abc_ic_voice_search_api_material = 2131165227;

    public static final int abc_item_background_holo_dark = 2131165228;

    public static final int abc_item_background_holo_light = 2131165229;

    public static final int abc_list_divider_mtrl_alpha = 2131165230;

    public static final int abc_list_focused_holo = 2131165231;

    public static final int abc_list_longpressed_holo = 2131165232;

    public static final int abc_list_pressed_holo_dark = 2131165233;

    public static final int abc_list_pressed_holo_light = 2131165234;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165235;

    public static final int abc_list_selector_background_transition_holo_light = 2131165236;

    public static final int abc_list_selector_disabled_holo_dark = 2131165237;

    public static final int abc_list_selector_disabled_holo_light = 2131165238;

    public static final int abc_list_selector_holo_dark = 2131165239;

    public static final int abc_list_selector_holo_light = 2131165240;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165241;

    public static final int abc_popup_background_mtrl_mult = 2131165242;

    public static final int abc_ratingbar_indicator_material = 2131165243;

    public static final int abc_ratingbar_material = 2131165244;

    public static final int abc_ratingbar_small_material = 2131165245;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165246;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165247;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165248;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165249;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165250;

    public static final int abc_seekbar_thumb_material = 2131165251;

    public static final int abc_seekbar_tick_mark_material = 2131165252;

    public static final int abc_seekbar_track_material = 2131165253;

    public static final int abc_spinner_mtrl_am_alpha = 2131165254;

    public static final int abc_spinner_textfield_background_material = 2131165255;

    public static final int abc_switch_thumb_material = 2131165256;

    public static final int abc_switch_track_mtrl_alpha = 2131165257;

    public static final int abc_tab_indicator_material = 2131165258;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165259;

    public static final int abc_text_cursor_material = 2131165260;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131165261;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165262;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165263;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165264;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165265;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165266;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165267;

    public static final int abc_textfield_default_mtrl_alpha = 2131165268;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165269;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165270;

    public static final int abc_textfield_search_material = 2131165271;

    public static final int abc_vector_test = 2131165272;

    /**
     * The numbers jump from 2131165272 for abc_vector_test to 2131165294 here, and again to
     * 2131165302 on bg_vpn_status_view, so gaps in this group are uneven and the difference
     * between two entries carries no meaning.
     */
    public static final int bg_round_corner = 2131165294;

    public static final int bg_round_corner3 = 2131165295;

    public static final int bg_round_corner_green = 2131165296;

    public static final int bg_round_corner_green_light = 2131165297;

    public static final int bg_vpn_status_view = 2131165302;

    /**
     * The common_ entries form a consecutive block of nineteen numbers from 2131165336 to
     * 2131165354, in name order, with each dark, light, focused and disabled variant holding its
     * own number.
     */
    public static final int common_full_open_on_phone = 2131165336;

    public static final int common_google_signin_btn_icon_dark = 2131165337;

    public static final int common_google_signin_btn_icon_dark_focused = 2131165338;

    public static final int common_google_signin_btn_icon_dark_normal = 2131165339;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165340;

    public static final int common_google_signin_btn_icon_disabled = 2131165341;

    public static final int common_google_signin_btn_icon_light = 2131165342;

    public static final int common_google_signin_btn_icon_light_focused = 2131165343;

    public static final int common_google_signin_btn_icon_light_normal = 2131165344;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131165345;

    public static final int common_google_signin_btn_text_dark = 2131165346;

    public static final int common_google_signin_btn_text_dark_focused = 2131165347;

    public static final int common_google_signin_btn_text_dark_normal = 2131165348;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131165349;

    public static final int common_google_signin_btn_text_disabled = 2131165350;

    public static final int common_google_signin_btn_text_light = 2131165351;

    public static final int common_google_signin_btn_text_light_focused = 2131165352;

    public static final int common_google_signin_btn_text_light_normal = 2131165353;

    public static final int common_google_signin_btn_text_light_normal_background = 2131165354;

    public static final int drawable_star_templ1 = 2131165366;

    public static final int drawable_star_templ2 = 2131165367;

    public static final int googleg_disabled_color_18 = 2131165426;

    public static final int googleg_standard_color_18 = 2131165427;

    /**
     * ic_close at 2131165456 and ic_close_tmpl4 at 2131165460 are independent constants four
     * apart; nothing here maps a name suffix to a number, so callers must name each field
     * explicitly.
     */
    public static final int ic_close = 2131165456;

    public static final int ic_close_tmpl4 = 2131165460;

    public static final int ic_fb = 2131165467;

    public static final int ic_heart = 2131165470;

    public static final int ic_ins = 2131165471;

    public static final int ic_rate_dot = 2131165484;

    public static final int ic_rate_dot_tmpl4 = 2131165485;

    public static final int ic_rate_monster = 2131165486;

    /**
     * ic_star1_tmpl2 to ic_star4_tmpl2 are inline at 2131165497 to 2131165500, while
     * ic_star5_tmpl2 gets 2131165501 in the static block. Although the five numbers are
     * consecutive, the fifth is not a compile-time constant, so a switch over these IDs can list
     * only the first four as case labels.
     */
    public static final int ic_star1_tmpl2 = 2131165497;

    public static final int ic_star2_tmpl2 = 2131165498;

    public static final int ic_star3_tmpl2 = 2131165499;

    public static final int ic_star4_tmpl2 = 2131165500;

    /**
     * Blank here and assigned 2131165501 in the static block; reading it initializes DrawableIds
     * if no other deferred field in this group has done so already.
     */
    public static final int ic_star5_tmpl2;

    /**
     * Inline, unlike its neighbours: of the six ic_star_checked_ and ic_star_normal_ names, only
     * this tmpl1 entry is a compile-time constant.
     */
    public static final int ic_star_checked_tmpl1 = 2131165502;

    public static final int ic_star_checked_tmpl2;

    public static final int ic_star_checked_tmpl4;

    /**
     * The three ic_star_normal_ entries receive 2131165505, 2131165506 and 2131165507 from the
     * static block, directly after the checked variants at 2131165502 to 2131165504.
     */
    public static final int ic_star_normal_tmpl1;

    public static final int ic_star_normal_tmpl2;

    public static final int ic_star_normal_tmpl4;

    /**
     * The notification_ and notify_ entries form one unbroken block of twelve numbers, 2131165540
     * to 2131165551, in name order.
     */
    public static final int notification_action_background = 2131165540;

    public static final int notification_bg = 2131165541;

    public static final int notification_bg_low = 2131165542;

    public static final int notification_bg_low_normal = 2131165543;

    public static final int notification_bg_low_pressed = 2131165544;

    public static final int notification_bg_normal = 2131165545;

    public static final int notification_bg_normal_pressed = 2131165546;

    public static final int notification_icon_background = 2131165547;

    public static final int notification_template_icon_bg = 2131165548;

    public static final int notification_template_icon_low_bg = 2131165549;

    public static final int notification_tile_bg = 2131165550;

    public static final int notify_panel_notification_icon_bg = 2131165551;

    public static final int rate_img_tmpl4 = 2131165554;

    public static final int sl_feedback_btn = 2131165574;

    public static final int tooltip_frame_dark = 2131165576;

    public static final int tooltip_frame_light = 2131165577;

    static {
      // Assigns the six deferred star drawables in declaration order: 2131165501, then 2131165503
      // to 2131165507. The skipped 2131165502 belongs to ic_star_checked_tmpl1, which is inline.
      // Each number lands between the inline values around its field, so the group stays strictly
      // rising.
      ic_star5_tmpl2 = 2131165501;
      ic_star_checked_tmpl2 = 2131165503;
      ic_star_checked_tmpl4 = 2131165504;
      ic_star_normal_tmpl1 = 2131165505;
      ic_star_normal_tmpl2 = 2131165506;
      ic_star_normal_tmpl4 = 2131165507;
    }
  }

  /**
   * Holds view identifiers in the band 2131230720 to 2131231220. It has the most deferred entries
   * of any group, twenty-two, all assigned in its closing static block; those names cannot be
   * switch case labels, while the inline ones can.
   */
  public static final class ViewIds {

    /**
     * Capitalized names sort ahead of every lower-case name, so ALT, CTRL, FUNCTION, META, SHIFT
     * and SYM open the list; their numbers skip from 2131230720 straight to 2131230727.
     */
    public static final int ALT = 2131230720;

    public static final int CTRL = 2131230727;

    public static final int FUNCTION = 2131230728;

    public static final int META = 2131230730;

    public static final int SHIFT = 2131230731;

    public static final int SYM = 2131230733;

    public static final int action0 = 2131230734;

    public static final int action_bar = 2131230737;

    public static final int action_bar_activity_content = 2131230738;

    public static final int action_bar_container = 2131230739;

    public static final int action_bar_root = 2131230740;

    public static final int action_bar_spinner = 2131230741;

    public static final int action_bar_subtitle = 2131230742;

    public static final int action_bar_title = 2131230743;

    public static final int action_container = 2131230744;

    public static final int action_context_bar = 2131230745;

    public static final int action_divider = 2131230746;

    public static final int action_image = 2131230748;

    public static final int action_menu_divider = 2131230749;

    public static final int action_menu_presenter = 2131230750;

    public static final int action_mode_bar = 2131230751;

    public static final int action_mode_bar_stub = 2131230752;

    public static final int action_mode_close_button = 2131230753;

    public static final int action_text = 2131230755;

    public static final int actions = 2131230756;

    public static final int activity_chooser_view_content = 2131230757;

    /**
     * Numbers skip from 2131230757, on activity_chooser_view_content, to 2131230770 here, the
     * widest gap so far in this group.
     */
    public static final int add = 2131230770;

    public static final int adjust_height = 2131230771;

    public static final int adjust_width = 2131230772;

    public static final int alertTitle = 2131230775;

    public static final int always = 2131230777;

    public static final int async = 2131230778;

    public static final int auto = 2131230779;

    public static final int beginning = 2131230782;

    public static final int blocking = 2131230783;

    public static final int bottom = 2131230784;

    public static final int buttonPanel = 2131230788;

    public static final int cancel_action = 2131230792;

    public static final int checkbox = 2131230799;

    public static final int chronometer = 2131230800;

    public static final int collapseActionView = 2131230805;

    public static final int contentPanel = 2131230826;

    public static final int custom = 2131230828;

    public static final int customPanel = 2131230829;

    public static final int dark = 2131230830;

    public static final int decor_content_parent = 2131230831;

    public static final int default_activity_button = 2131230832;

    public static final int disableHome = 2131230840;

    public static final int edit_query = 2131230850;

    public static final int end = 2131230852;

    public static final int end_padder = 2131230853;

    public static final int expand_activities_button = 2131230859;

    public static final int expanded_menu = 2131230860;

    public static final int forever = 2131230868;

    public static final int home = 2131230878;

    public static final int homeAsUp = 2131230880;

    public static final int icon = 2131230899;

    public static final int icon_group = 2131230900;

    public static final int icon_only = 2131230901;

    public static final int ifRoom = 2131230902;

    public static final int image = 2131230903;

    public static final int info = 2131230916;

    public static final int italic = 2131230928;

    /**
     * First of three deferred close and dot view IDs. The static block gives it 2131230941, with
     * iv_close_feedback at 2131230942 and iv_dot at 2131230943, which fills the range just below
     * the inline iv_middle_logo at 2131230944.
     */
    public static final int iv_close;

    public static final int iv_close_feedback;

    public static final int iv_dot;

    public static final int iv_middle_logo = 2131230944;

    public static final int iv_monster_rate = 2131230945;

    /**
     * iv_star1 through iv_star5 receive the consecutive numbers 2131230947 to 2131230951, and
     * 2131230946, between iv_monster_rate and iv_star1, is used by no field in this group. Because
     * all five are blank finals, code that branches on one of these IDs must use if/else
     * comparisons or a map, since switch case labels require constants.
     */
    public static final int iv_star1;

    public static final int iv_star2;

    public static final int iv_star3;

    public static final int iv_star4;

    public static final int iv_star5;

    /**
     * These five layout_ names are view IDs, not layouts. The static block gives them 2131230963,
     * 2131230964, 2131230966, 2131230967 and 2131230968, skipping 2131230965.
     */
    public static final int layout_area_feedback;

    public static final int layout_area_rate;

    /**
     * Shares its name with LayoutIds.layout_feedback but not its number: this view ID is
     * 2131230966 and the layout ID is 2131361893. A static import of both would leave the simple
     * name ambiguous, so refer to each through its holder class.
     */
    public static final int layout_feedback;

    public static final int layout_rate_title_bar;

    public static final int layout_stars;

    public static final int light = 2131230970;

    public static final int line1 = 2131230971;

    public static final int line3 = 2131230972;

    public static final int listMode = 2131230973;

    public static final int list_item = 2131230975;

    public static final int lottie_layer_name = 2131230977;

    public static final int media_actions = 2131230988;

    public static final int message = 2131230990;

    public static final int middle = 2131230992;

    public static final int multiply = 2131230995;

    public static final int never = 2131231003;

    public static final int none = 2131231005;

    public static final int normal = 2131231006;

    public static final int notification_background = 2131231007;

    public static final int notification_main_column = 2131231008;

    public static final int notification_main_column_container = 2131231009;

    public static final int parentPanel = 2131231016;

    public static final int progress_circular = 2131231026;

    public static final int progress_horizontal = 2131231027;

    public static final int radio = 2131231033;

    /**
     * Deferred and assigned 2131231036 in the static block; it falls between radio at 2131231033
     * and rate_top_img at 2131231037, both of which are inline.
     */
    public static final int rate_click_lottie_view;

    public static final int rate_top_img = 2131231037;

    public static final int right_icon = 2131231049;

    public static final int right_side = 2131231050;

    public static final int screen = 2131231057;

    public static final int scrollIndicatorDown = 2131231059;

    public static final int scrollIndicatorUp = 2131231060;

    public static final int scrollView = 2131231061;

    public static final int search_badge = 2131231063;

    public static final int search_bar = 2131231064;

    public static final int search_button = 2131231065;

    public static final int search_close_btn = 2131231066;

    public static final int search_edit_frame = 2131231067;

    public static final int search_go_btn = 2131231068;

    public static final int search_mag_icon = 2131231069;

    public static final int search_plate = 2131231070;

    public static final int search_src_text = 2131231071;

    public static final int search_voice_btn = 2131231072;

    public static final int select_dialog_listview = 2131231073;

    public static final int shortcut = 2131231077;

    public static final int showCustom = 2131231078;

    public static final int showHome = 2131231079;

    public static final int showTitle = 2131231080;

    public static final int spacer = 2131231088;

    public static final int split_action_bar = 2131231092;

    public static final int src_atop = 2131231096;

    public static final int src_in = 2131231097;

    public static final int src_over = 2131231098;

    public static final int standard = 2131231099;

    public static final int status_bar_latest_event_content = 2131231101;

    public static final int strong = 2131231102;

    public static final int submenuarrow = 2131231103;

    public static final int submit_area = 2131231104;

    public static final int tabMode = 2131231109;

    public static final int tag_transition_group = 2131231110;

    public static final int text = 2131231111;

    public static final int text2 = 2131231112;

    public static final int textSpacerNoButtons = 2131231113;

    public static final int textSpacerNoTitle = 2131231114;

    public static final int time = 2131231136;

    /**
     * Inline at 2131231137, so title can be a switch case label, while tv_rate_title, set in the
     * static block, cannot.
     */
    public static final int title = 2131231137;

    public static final int titleDividerNoCustom = 2131231138;

    public static final int title_template = 2131231140;

    public static final int top = 2131231142;

    public static final int topPanel = 2131231143;

    /**
     * The eight tv_ entries are all deferred and receive 2131231167, then 2131231175 to
     * 2131231178, then 2131231182 to 2131231184; they are the last blank finals in this group,
     * before the inline uniform at 2131231191.
     */
    public static final int tv_cancel;

    public static final int tv_fb_title;

    public static final int tv_feedback_btn;

    public static final int tv_feedback_desc;

    public static final int tv_feedback_title;

    public static final int tv_rate;

    public static final int tv_rate_desc;

    public static final int tv_rate_title;

    public static final int uniform = 2131231191;

    public static final int up = 2131231193;

    public static final int useLogo = 2131231194;

    public static final int weak = 2131231216;

    public static final int wide = 2131231217;

    public static final int withText = 2131231218;

    /**
     * Last and highest view ID, 2131231220; every larger number in the class belongs to LayoutIds
     * or StringIds.
     */
    public static final int wrap_content = 2131231220;

    static {
      // Runs when ViewIds is first initialized, which happens on the first read of any deferred
      // field or other active use of the class, not on reads of inline constants. The assignments
      // follow declaration order, and each number lies between the inline neighbours of its field.
      iv_close = 2131230941;
      iv_close_feedback = 2131230942;
      iv_dot = 2131230943;
      // Assigned as a consecutive run, so with these values iv_star5 minus iv_star1 is 4; that
      // relation comes only from these five literals, and nothing in the class enforces it.
      iv_star1 = 2131230947;
      iv_star2 = 2131230948;
      iv_star3 = 2131230949;
      iv_star4 = 2131230950;
      iv_star5 = 2131230951;
      layout_area_feedback = 2131230963;
      layout_area_rate = 2131230964;
      layout_feedback = 2131230966;
      layout_rate_title_bar = 2131230967;
      layout_stars = 2131230968;
      rate_click_lottie_view = 2131231036;
      tv_cancel = 2131231167;
      tv_fb_title = 2131231175;
      tv_feedback_btn = 2131231176;
      tv_feedback_desc = 2131231177;
      tv_feedback_title = 2131231178;
      tv_rate = 2131231182;
      tv_rate_desc = 2131231183;
      tv_rate_title = 2131231184;
    }
  }

  /**
   * Holds layout identifiers in the band 2131361792 to 2131361926. The six fragment_rate_ entries
   * are deferred to the static block; everything else, including layout_feedback, is an inline
   * constant.
   */
  public static final class LayoutIds {

    /**
     * The abc_ layouts occupy 26 consecutive numbers, 2131361792 to 2131361817, after which the
     * numbers jump to 2131361871 for the first deferred fragment layout.
     */
    public static final int abc_action_bar_title_item = 2131361792;

    public static final int abc_action_bar_up_container = 2131361793;

    public static final int abc_action_menu_item_layout = 2131361794;

    public static final int abc_action_menu_layout = 2131361795;

    public static final int abc_action_mode_bar = 2131361796;

    public static final int abc_action_mode_close_item_material = 2131361797;

    public static final int abc_activity_chooser_view = 2131361798;

    public static final int abc_activity_chooser_view_list_item = 2131361799;

    public static final int abc_alert_dialog_button_bar_material = 2131361800;

    public static final int abc_alert_dialog_material = 2131361801;

    public static final int abc_alert_dialog_title_material = 2131361802;

    public static final int abc_dialog_title_material = 2131361803;

    public static final int abc_expanded_menu_layout = 2131361804;

    public static final int abc_list_menu_item_checkbox = 2131361805;

    public static final int abc_list_menu_item_icon = 2131361806;

    public static final int abc_list_menu_item_layout = 2131361807;

    public static final int abc_list_menu_item_radio = 2131361808;

    public static final int abc_popup_menu_header_item_layout = 2131361809;

    public static final int abc_popup_menu_item_layout = 2131361810;

    public static final int abc_screen_content_include = 2131361811;

    public static final int abc_screen_simple = 2131361812;

    public static final int abc_screen_simple_overlay_action_mode = 2131361813;

    public static final int abc_screen_toolbar = 2131361814;

    public static final int abc_search_dropdown_item_icons_2line = 2131361815;

    public static final int abc_search_view = 2131361816;

    public static final int abc_select_dialog_material = 2131361817;

    /**
     * The four numbered templates and the two monster variants take 2131361871 to 2131361876 in
     * the static block. No member maps a template number to its layout, so callers must name the
     * field; for example fragment_rate_template3 resolves to 2131361873.
     */
    public static final int fragment_rate_template1;

    public static final int fragment_rate_template2;

    public static final int fragment_rate_template3;

    public static final int fragment_rate_template4;

    /**
     * fragment_rate_template_monster gets 2131361875 and the _dialog variant 2131361876; name
     * order puts the shorter name first.
     */
    public static final int fragment_rate_template_monster;

    public static final int fragment_rate_template_monster_dialog;

    /**
     * The layout counterpart of ViewIds.layout_feedback, inline at 2131361893, which is 130927
     * above that view ID; passing one where the other is expected picks an unrelated resource.
     */
    public static final int layout_feedback = 2131361893;

    public static final int notification_action = 2131361907;

    public static final int notification_action_tombstone = 2131361908;

    public static final int notification_media_action = 2131361909;

    public static final int notification_media_cancel_action = 2131361910;

    public static final int notification_template_big_media = 2131361911;

    public static final int notification_template_big_media_custom = 2131361912;

    public static final int notification_template_big_media_narrow = 2131361913;

    public static final int notification_template_big_media_narrow_custom = 2131361914;

    public static final int notification_template_custom_big = 2131361915;

    public static final int notification_template_icon_group = 2131361916;

    public static final int notification_template_lines_media = 2131361917;

    public static final int notification_template_media = 2131361918;

    public static final int notification_template_media_custom = 2131361919;

    public static final int notification_template_part_chronometer = 2131361920;

    public static final int notification_template_part_time = 2131361921;

    public static final int select_dialog_item_material = 2131361922;

    public static final int select_dialog_multichoice_material = 2131361923;

    public static final int select_dialog_singlechoice_material = 2131361924;

    public static final int support_simple_spinner_dropdown_item = 2131361925;

    /**
     * Highest layout ID, 2131361926; the string band starts well above it at 2131623936, so layout
     * and string IDs never coincide.
     */
    public static final int tooltip = 2131361926;

    static {
      // Supplies the six fragment_rate_ values in declaration order, 2131361871 to 2131361876.
      // Because they are not compile-time constants, callers read them from this class at run
      // time, so a changed number here reaches those callers without recompiling them, unlike the
      // inline layouts.
      fragment_rate_template1 = 2131361871;
      fragment_rate_template2 = 2131361872;
      fragment_rate_template3 = 2131361873;
      fragment_rate_template4 = 2131361874;
      fragment_rate_template_monster = 2131361875;
      fragment_rate_template_monster_dialog = 2131361876;
    }
  }

  /**
   * Holds string identifiers, the highest band in the class, 2131623936 to 2131624178. Seven rate_
   * strings are deferred to the static block, with rate_desc_tmp_4 and rate_title_snap sitting
   * between them as inline constants.
   */
  public static final class StringIds {

    /**
     * The abc_ strings take 29 consecutive numbers, 2131623936 to 2131623964, followed by a jump
     * to 2131624009 for the common_ entries.
     */
    public static final int abc_action_bar_home_description = 2131623936;

    public static final int abc_action_bar_up_description = 2131623937;

    public static final int abc_action_menu_overflow_description = 2131623938;

    public static final int abc_action_mode_done = 2131623939;

    public static final int abc_activity_chooser_view_see_all = 2131623940;

    public static final int abc_activitychooserview_choose_application = 2131623941;

    public static final int abc_capital_off = 2131623942;

    public static final int abc_capital_on = 2131623943;

    public static final int abc_font_family_body_1_material = 2131623944;

    public static final int abc_font_family_body_2_material = 2131623945;

    public static final int abc_font_family_button_material = 2131623946;

    public static final int abc_font_family_caption_material = 2131623947;

    public static final int abc_font_family_display_1_material = 2131623948;

    public static final int abc_font_family_display_2_material = 2131623949;

    public static final int abc_font_family_display_3_material = 2131623950;

    public static final int abc_font_family_display_4_material = 2131623951;

    public static final int abc_font_family_headline_material = 2131623952;

    public static final int abc_font_family_menu_material = 2131623953;

    public static final int abc_font_family_subhead_material = 2131623954;

    public static final int abc_font_family_title_material = 2131623955;

    public static final int abc_search_hint = 2131623956;

    public static final int abc_searchview_description_clear = 2131623957;

    public static final int abc_searchview_description_query = 2131623958;

    public static final int abc_searchview_description_search = 2131623959;

    public static final int abc_searchview_description_submit = 2131623960;

    public static final int abc_searchview_description_voice = 2131623961;

    public static final int abc_shareactionprovider_share_with = 2131623962;

    public static final int abc_shareactionprovider_share_with_application = 2131623963;

    public static final int abc_toolbar_collapse_description = 2131623964;

    /**
     * The common_ strings run without gaps from 2131624009 to 2131624026, and all are inline, so
     * any of them may be used as a switch case label.
     */
    public static final int common_google_play_services_enable_button = 2131624009;

    public static final int common_google_play_services_enable_text = 2131624010;

    public static final int common_google_play_services_enable_title = 2131624011;

    public static final int common_google_play_services_install_button = 2131624012;

    public static final int common_google_play_services_install_text = 2131624013;

    public static final int common_google_play_services_install_title = 2131624014;

    public static final int common_google_play_services_notification_channel_name = 2131624015;

    public static final int common_google_play_services_notification_ticker = 2131624016;

    public static final int common_google_play_services_unknown_issue = 2131624017;

    public static final int common_google_play_services_unsupported_text = 2131624018;

    public static final int common_google_play_services_update_button = 2131624019;

    public static final int common_google_play_services_update_text = 2131624020;

    public static final int common_google_play_services_update_title = 2131624021;

    public static final int common_google_play_services_updating_text = 2131624022;

    public static final int common_google_play_services_wear_update_text = 2131624023;

    public static final int common_open_on_phone = 2131624024;

    public static final int common_signin_button_text = 2131624025;

    public static final int common_signin_button_text_long = 2131624026;

    /**
     * Deferred along with rate_desc, rate_fb_desc, rate_fb_text, rate_fb_title, rate_sure and
     * rate_title. The static block gives rate_cancel 2131624116, and these seven values, together
     * with the two inline rate_ entries, fill 2131624116 to 2131624124 without gaps.
     */
    public static final int rate_cancel;

    public static final int rate_desc;

    /**
     * Inline at 2131624118, between the deferred rate_desc at 2131624117 and rate_fb_desc at
     * 2131624119; of those three it is the only one usable as a switch case label.
     */
    public static final int rate_desc_tmp_4 = 2131624118;

    public static final int rate_fb_desc;

    public static final int rate_fb_text;

    public static final int rate_fb_title;

    public static final int rate_sure;

    public static final int rate_title;

    /**
     * Inline at 2131624124, directly after the deferred rate_title at 2131624123; despite the
     * shared prefix, the two are independent constants.
     */
    public static final int rate_title_snap = 2131624124;

    public static final int search_menu_title = 2131624137;

    /**
     * Last and highest identifier in the whole class, 2131624178.
     */
    public static final int status_bar_notification_info_overflow = 2131624178;

    static {
      // Runs once, on first initialization of StringIds, and sets the seven deferred rate_ strings
      // in declaration order. Every assignment is required, since a blank static final left
      // unassigned fails compilation; giving two fields the same number here would make them
      // indistinguishable to any code that compares IDs.
      rate_cancel = 2131624116;
      rate_desc = 2131624117;
      rate_fb_desc = 2131624119;
      rate_fb_text = 2131624120;
      rate_fb_title = 2131624121;
      rate_sure = 2131624122;
      // rate_title gets 2131624123, one below the inline rate_title_snap; this is the final
      // assignment in the class.
      rate_title = 2131624123;
    }
  }
}
