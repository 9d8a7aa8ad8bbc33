/*
 * Maps names to fixed int values, one public static final field per name, with no methods and no
 * state beyond these constants. Each field is a static final int set from a literal, so it is a
 * compile-time constant: the compiler copies the number into every class that reads it, and a
 * changed value only reaches those callers once they are recompiled. Values rise in declaration
 * order, in five runs of consecutive numbers separated by jumps after 2131230771, 2131230804,
 * 2131230963 and 2131230977. The lowest value, 2131230720, is exactly 65536 below the lowest value
 * in DimenIds, and the highest, 2131230989, stays under it, so the two classes share no number.
 */
package app.res;

/**
 * Declared final so it cannot be subclassed; callers read its fields statically, as in
 * DrawableIds.lb_ic_play, and because they are constants they can also serve as case labels in a
 * switch.
 */
public final class DrawableIds {
    /**
     * The first run covers 52 names from 2131230720 to 2131230771, each one above the line before.
     * A name's value is therefore 2131230720 plus its zero-based position in this run;
     * abc_btn_check_material, the fourth name, is 2131230723.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230720;
    public static final int abc_action_bar_item_background_material = 2131230721;
    public static final int abc_btn_borderless_material = 2131230722;
    public static final int abc_btn_check_material = 2131230723;
    /**
     * Names with a numeric suffix come in pairs with adjacent values: _000 is 2131230724 and _015
     * is 2131230725, and the radio pair below repeats this at 2131230729 and 2131230730.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230724;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230725;
    public static final int abc_btn_colored_material = 2131230726;
    public static final int abc_btn_default_mtrl_shape = 2131230727;
    public static final int abc_btn_radio_material = 2131230728;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230729;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230730;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230731;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230732;
    public static final int abc_cab_background_internal_bg = 2131230733;
    public static final int abc_cab_background_top_material = 2131230734;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230735;
    public static final int abc_control_background_material = 2131230736;
    public static final int abc_dialog_material_background = 2131230737;
    public static final int abc_edit_text_material = 2131230738;
    public static final int abc_ic_ab_back_material = 2131230739;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230740;
    public static final int abc_ic_clear_material = 2131230741;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230742;
    public static final int abc_ic_go_search_api_material = 2131230743;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230744;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230745;
    public static final int abc_ic_menu_overflow_material = 2131230746;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230747;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230748;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230749;
    public static final int abc_ic_search_api_material = 2131230750;
    /**
     * Star names come in three sizes for each kind, full and half, and each triple takes three
     * consecutive values: 2131230751 to 2131230753, then 2131230754 to 2131230756.
     */
    public static final int abc_ic_star_black_16dp = 2131230751;
    public static final int abc_ic_star_black_36dp = 2131230752;
    public static final int abc_ic_star_black_48dp = 2131230753;
    public static final int abc_ic_star_half_black_16dp = 2131230754;
    public static final int abc_ic_star_half_black_36dp = 2131230755;
    public static final int abc_ic_star_half_black_48dp = 2131230756;
    public static final int abc_ic_voice_search_api_material = 2131230757;
    /**
     * Dark and light variants are declared as adjacent pairs with dark first, giving values one
     * apart, as 2131230758 and 2131230759 here; the list and selector names below keep the same
     * order.
     */
    public static final int abc_item_background_holo_dark = 2131230758;
    public static final int abc_item_background_holo_light = 2131230759;
    public static final int abc_list_divider_material = 2131230760;
    public static final int abc_list_divider_mtrl_alpha = 2131230761;
    public static final int abc_list_focused_holo = 2131230762;
    public static final int abc_list_longpressed_holo = 2131230763;
    public static final int abc_list_pressed_holo_dark = 2131230764;
    public static final int abc_list_pressed_holo_light = 2131230765;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230766;
    public static final int abc_list_selector_background_transition_holo_light = 2131230767;
    public static final int abc_list_selector_disabled_holo_dark = 2131230768;
    public static final int abc_list_selector_disabled_holo_light = 2131230769;
    public static final int abc_list_selector_holo_dark = 2131230770;
    public static final int abc_list_selector_holo_light = 2131230771;
    /**
     * The sequence jumps here from 2131230771 to 2131230773, so 2131230772 belongs to no name in
     * this class; the second run then climbs by one per line to 2131230804.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230773;
    public static final int abc_popup_background_mtrl_mult = 2131230774;
    public static final int abc_ratingbar_indicator_material = 2131230775;
    public static final int abc_ratingbar_material = 2131230776;
    public static final int abc_ratingbar_small_material = 2131230777;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230778;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230779;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230780;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230781;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230782;
    public static final int abc_seekbar_thumb_material = 2131230783;
    public static final int abc_seekbar_tick_mark_material = 2131230784;
    public static final int abc_seekbar_track_material = 2131230785;
    public static final int abc_spinner_mtrl_am_alpha = 2131230786;
    public static final int abc_spinner_textfield_background_material = 2131230787;
    public static final int abc_switch_thumb_material = 2131230788;
    public static final int abc_switch_track_mtrl_alpha = 2131230789;
    public static final int abc_tab_indicator_material = 2131230790;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230791;
    public static final int abc_text_cursor_material = 2131230792;
    /**
     * Text selection handles come in left, middle and right, each with a dark value directly
     * followed by a light one, running from 2131230793 to 2131230798.
     */
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230793;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230794;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230795;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230796;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230797;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230798;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230799;
    public static final int abc_textfield_default_mtrl_alpha = 2131230800;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230801;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230802;
    public static final int abc_textfield_search_material = 2131230803;
    /**
     * Closes the second run at 2131230804; the next declared value is 110 higher.
     */
    public static final int abc_vector_test = 2131230804;
    /**
     * The third run holds 50 names, 2131230914 to 2131230963, all with the lb_ prefix and declared
     * in alphabetical order, which here matches rising value order; keeping both orders when a
     * name is added mid-run would mean renumbering every name after it.
     */
    public static final int lb_action_bg = 2131230914;
    public static final int lb_action_bg_focused = 2131230915;
    public static final int lb_background = 2131230916;
    public static final int lb_card_foreground = 2131230917;
    public static final int lb_card_shadow_focused = 2131230918;
    public static final int lb_card_shadow_normal = 2131230919;
    public static final int lb_control_button_primary = 2131230920;
    public static final int lb_control_button_secondary = 2131230921;
    public static final int lb_headers_right_fading = 2131230922;
    /**
     * The lb_ic_ names form a block of 28 consecutive values inside the third run, 2131230923
     * through 2131230950.
     */
    public static final int lb_ic_actions_right_arrow = 2131230923;
    public static final int lb_ic_cc = 2131230924;
    public static final int lb_ic_fast_forward = 2131230925;
    public static final int lb_ic_fast_rewind = 2131230926;
    public static final int lb_ic_guidedactions_item_chevron = 2131230927;
    public static final int lb_ic_hq = 2131230928;
    public static final int lb_ic_in_app_search = 2131230929;
    public static final int lb_ic_loop = 2131230930;
    public static final int lb_ic_loop_one = 2131230931;
    public static final int lb_ic_more = 2131230932;
    public static final int lb_ic_nav_arrow = 2131230933;
    public static final int lb_ic_pause = 2131230934;
    public static final int lb_ic_pip = 2131230935;
    public static final int lb_ic_play = 2131230936;
    public static final int lb_ic_play_fit = 2131230937;
    public static final int lb_ic_playback_loop = 2131230938;
    public static final int lb_ic_replay = 2131230939;
    public static final int lb_ic_sad_cloud = 2131230940;
    public static final int lb_ic_search_mic = 2131230941;
    public static final int lb_ic_search_mic_out = 2131230942;
    public static final int lb_ic_shuffle = 2131230943;
    public static final int lb_ic_skip_next = 2131230944;
    public static final int lb_ic_skip_previous = 2131230945;
    public static final int lb_ic_stop = 2131230946;
    /**
     * Each thumb name has an outline variant one value above it: 2131230947 and 2131230948 for the
     * down pair, 2131230949 and 2131230950 for the up pair.
     */
    public static final int lb_ic_thumb_down = 2131230947;
    public static final int lb_ic_thumb_down_outline = 2131230948;
    public static final int lb_ic_thumb_up = 2131230949;
    public static final int lb_ic_thumb_up_outline = 2131230950;
    public static final int lb_in_app_search_bg = 2131230951;
    public static final int lb_in_app_search_shadow_focused = 2131230952;
    public static final int lb_in_app_search_shadow_normal = 2131230953;
    public static final int lb_onboarding_start_button_background = 2131230954;
    public static final int lb_playback_now_playing_bar = 2131230955;
    public static final int lb_playback_progress_bar = 2131230956;
    public static final int lb_search_orb = 2131230957;
    public static final int lb_selectable_item_rounded_rect = 2131230958;
    public static final int lb_speech_orb = 2131230959;
    /**
     * The four text dot names end the third run at 2131230963, with each plain name directly
     * followed by its small form.
     */
    public static final int lb_text_dot_one = 2131230960;
    public static final int lb_text_dot_one_small = 2131230961;
    public static final int lb_text_dot_two = 2131230962;
    public static final int lb_text_dot_two_small = 2131230963;
    /**
     * After a jump of three from 2131230963, the fourth run covers twelve names from 2131230966 to
     * 2131230977, leaving 2131230964 and 2131230965 unused by this class.
     */
    public static final int notification_action_background = 2131230966;
    public static final int notification_bg = 2131230967;
    public static final int notification_bg_low = 2131230968;
    public static final int notification_bg_low_normal = 2131230969;
    public static final int notification_bg_low_pressed = 2131230970;
    public static final int notification_bg_normal = 2131230971;
    public static final int notification_bg_normal_pressed = 2131230972;
    public static final int notification_icon_background = 2131230973;
    public static final int notification_template_icon_bg = 2131230974;
    public static final int notification_template_icon_low_bg = 2131230975;
    public static final int notification_tile_bg = 2131230976;
    public static final int notify_panel_notification_icon_bg = 2131230977;
    /**
     * The last two names form a fifth run after a jump of eleven from 2131230977; 2131230989 is
     * the highest value in the class and still below the 2131296256 that DimenIds starts at.
     */
    public static final int tooltip_frame_dark = 2131230988;
    public static final int tooltip_frame_light = 2131230989;
}
