/*
 * Holds a table of named int constants whose values other code reads as plain numbers. Each value
 * is one more than the value of the field declared before it, running from 2131165190 up to
 * 2131165416, so the 227 fields hold 227 distinct numbers. Every field but one is a compile-time
 * constant with its value on the declaration. ic_double_arrow_right_white_24dp instead gets its
 * value in the static initializer at the end of the class. The class has no methods and no
 * instance state, so callers only read its static fields.
 */
package app.resources.drawable;

/**
 * Being final, the class cannot be extended, and since every member is static no instance is
 * needed to read a value. Java copies the value of a constant field into each class that reads it
 * when that class is compiled. After editing a number here, every class that uses it must be
 * recompiled too, or it keeps the old value.
 */
public final class DrawableIds {

    /**
     * This value is the base of the sequence: a field's position in declaration order, counted
     * from zero, equals its value minus 2131165190. For example, abc_vector_test holds 2131165275,
     * and 2131165275 minus 2131165190 is 85, so it is the eighty-sixth field.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

    public static final int abc_action_bar_item_background_material = 2131165191;

    public static final int abc_btn_borderless_material = 2131165192;

    public static final int abc_btn_check_material = 2131165193;

    public static final int abc_btn_check_material_anim = 2131165194;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;

    public static final int abc_btn_colored_material = 2131165197;

    public static final int abc_btn_default_mtrl_shape = 2131165198;

    public static final int abc_btn_radio_material = 2131165199;

    public static final int abc_btn_radio_material_anim = 2131165200;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

    public static final int abc_cab_background_internal_bg = 2131165205;

    public static final int abc_cab_background_top_material = 2131165206;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;

    public static final int abc_control_background_material = 2131165208;

    public static final int abc_dialog_material_background = 2131165209;

    public static final int abc_edit_text_material = 2131165210;

    public static final int abc_ic_ab_back_material = 2131165211;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;

    public static final int abc_ic_clear_material = 2131165213;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

    public static final int abc_ic_go_search_api_material = 2131165215;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;

    public static final int abc_ic_menu_overflow_material = 2131165218;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;

    public static final int abc_ic_search_api_material = 2131165222;

    public static final int abc_ic_star_black_16dp = 2131165223;

    public static final int abc_ic_star_black_36dp = 2131165224;

    public static final int abc_ic_star_black_48dp = 2131165225;

    public static final int abc_ic_star_half_black_16dp = 2131165226;

    public static final int abc_ic_star_half_black_36dp = 2131165227;

    public static final int abc_ic_star_half_black_48dp = 2131165228;

    public static final int abc_ic_voice_search_api_material = 2131165229;

    public static final int abc_item_background_holo_dark = 2131165230;

    public static final int abc_item_background_holo_light = 2131165231;

    public static final int abc_list_divider_material = 2131165232;

    public static final int abc_list_divider_mtrl_alpha = 2131165233;

    public static final int abc_list_focused_holo = 2131165234;

    public static final int abc_list_longpressed_holo = 2131165235;

    public static final int abc_list_pressed_holo_dark = 2131165236;

    public static final int abc_list_pressed_holo_light = 2131165237;

    /**
     * Because each value comes from a running count, a new field inserted between two existing
     * ones would share its value with another field unless every later value were raised by one. A
     * value added after the last field avoids that collision.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;

    public static final int abc_list_selector_background_transition_holo_light = 2131165239;

    public static final int abc_list_selector_disabled_holo_dark = 2131165240;

    public static final int abc_list_selector_disabled_holo_light = 2131165241;

    public static final int abc_list_selector_holo_dark = 2131165242;

    public static final int abc_list_selector_holo_light = 2131165243;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;

    public static final int abc_popup_background_mtrl_mult = 2131165245;

    public static final int abc_ratingbar_indicator_material = 2131165246;

    public static final int abc_ratingbar_material = 2131165247;

    public static final int abc_ratingbar_small_material = 2131165248;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;

    public static final int abc_seekbar_thumb_material = 2131165254;

    public static final int abc_seekbar_tick_mark_material = 2131165255;

    public static final int abc_seekbar_track_material = 2131165256;

    public static final int abc_spinner_mtrl_am_alpha = 2131165257;

    public static final int abc_spinner_textfield_background_material = 2131165258;

    public static final int abc_switch_thumb_material = 2131165259;

    public static final int abc_switch_track_mtrl_alpha = 2131165260;

    public static final int abc_tab_indicator_material = 2131165261;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;

    public static final int abc_text_cursor_material = 2131165263;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;

    public static final int abc_textfield_default_mtrl_alpha = 2131165271;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;

    public static final int abc_textfield_search_material = 2131165274;

    public static final int abc_vector_test = 2131165275;

    public static final int avd_hide_password = 2131165276;

    public static final int avd_show_password = 2131165277;

    public static final int btn_checkbox_checked_mtrl = 2131165278;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165279;

    public static final int btn_checkbox_unchecked_mtrl = 2131165280;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165281;

    public static final int btn_radio_off_mtrl = 2131165282;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131165283;

    public static final int btn_radio_on_mtrl = 2131165284;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131165285;

    public static final int bu_vertical_separator = 2131165286;

    public static final int design_bottom_navigation_item_background = 2131165287;

    public static final int design_fab_background = 2131165288;

    public static final int design_ic_visibility = 2131165289;

    public static final int design_ic_visibility_off = 2131165290;

    public static final int design_password_eye = 2131165291;

    public static final int design_snackbar_background = 2131165292;

    /**
     * Since no two values are equal, comparing two of these fields with == tells them apart. A
     * switch can also use each field as its own case label, except the field that is assigned in
     * the static block.
     */
    public static final int host_check_result_drawable = 2131165293;

    public static final int ic_account_switch_white_24dp = 2131165294;

    public static final int ic_add_white_24dp = 2131165295;

    public static final int ic_arrow_back_white_24dp = 2131165296;

    public static final int ic_arrow_forward_white_24dp = 2131165297;

    public static final int ic_calendar_black_24dp = 2131165298;

    public static final int ic_camera_alt_white_24dp = 2131165299;

    public static final int ic_cellphone_link_white_24dp = 2131165300;

    public static final int ic_chart_bar_white_24dp = 2131165301;

    public static final int ic_check_white_24dp = 2131165302;

    public static final int ic_clear_black_24dp = 2131165303;

    public static final int ic_clipboard_text_white_24dp = 2131165304;

    public static final int ic_close_white_24dp = 2131165305;

    public static final int ic_console_white_24dp = 2131165306;

    /**
     * The value 2131165308 that would follow this one is not written on the next declaration but
     * in the static initializer. This keeps the sequence free of gaps while that field stays a
     * blank final.
     */
    public static final int ic_content_paste_white_24dp = 2131165307;

    /**
     * This blank final has no initializer, so it is not a constant variable. Reads of it are not
     * copied into callers at compile time, and it cannot appear as a switch case label or an
     * annotation element value. A read from another class makes the JVM run this class's static
     * initializer first. The compiler requires the static block to assign it exactly once, so
     * removing that assignment is a compile error.
     */
    public static final int ic_double_arrow_right_white_24dp;

    /**
     * Resumes with 2131165309, two above the previous initialized field, because 2131165308
     * belongs to the field declared just above.
     */
    public static final int ic_edit_black_24dp = 2131165309;

    public static final int ic_error_outline_white_24dp = 2131165310;

    public static final int ic_flash_on_white_24dp = 2131165311;

    public static final int ic_flashlight_white_24dp = 2131165312;

    public static final int ic_forum_white_24dp = 2131165313;

    public static final int ic_fullscreen_white_24dp = 2131165314;

    public static final int ic_headset_mic_white_24dp = 2131165315;

    public static final int ic_help_black_24dp = 2131165316;

    public static final int ic_help_outline_white_24dp = 2131165317;

    public static final int ic_information_white_24dp = 2131165318;

    /**
     * The nine ic_jump_ fields hold 2131165319 through 2131165327 in declaration order, so within
     * this run a value is 2131165319 plus the field's offset. For example, ic_jump_shell sits at
     * offset 5 and holds 2131165324.
     */
    public static final int ic_jump_android = 2131165319;

    public static final int ic_jump_apple = 2131165320;

    public static final int ic_jump_linux = 2131165321;

    public static final int ic_jump_rdp = 2131165322;

    public static final int ic_jump_remote = 2131165323;

    public static final int ic_jump_shell = 2131165324;

    public static final int ic_jump_vnc = 2131165325;

    public static final int ic_jump_web = 2131165326;

    public static final int ic_jump_windows = 2131165327;

    public static final int ic_keyboard_arrow_left_black_24dp = 2131165328;

    public static final int ic_keyboard_arrow_right_black_24dp = 2131165329;

    public static final int ic_keyboard_shadow_white_24dp = 2131165330;

    public static final int ic_keyboard_white_24dp = 2131165331;

    public static final int ic_lan_connect_white_24dp = 2131165332;

    public static final int ic_language_white_24dp = 2131165333;

    public static final int ic_location_off_white_24dp = 2131165334;

    public static final int ic_location_on_white_24dp = 2131165335;

    public static final int ic_logout_variant_white_24dp = 2131165336;

    public static final int ic_menu_arrow_down_black_24dp = 2131165337;

    public static final int ic_menu_arrow_up_black_24dp = 2131165338;

    public static final int ic_menu_white_24dp = 2131165339;

    public static final int ic_message_alert_white_24dp = 2131165340;

    public static final int ic_monitor_multiple_white_24dp = 2131165341;

    public static final int ic_mouse_white_24dp = 2131165342;

    /**
     * Every value in the table is positive, lying between 2131165190 and 2131165416. None of them
     * equals zero or a negative number, so none can be mistaken for such a value where one is used
     * to mean no entry.
     */
    public static final int ic_mtrl_checked_circle = 2131165343;

    public static final int ic_mtrl_chip_checked_black = 2131165344;

    public static final int ic_mtrl_chip_checked_circle = 2131165345;

    public static final int ic_mtrl_chip_close_circle = 2131165346;

    public static final int ic_person_add_white_24dp = 2131165347;

    public static final int ic_person_sub_white_24dp = 2131165348;

    public static final int ic_person_white_24dp = 2131165349;

    public static final int ic_photo_library_white_24dp = 2131165350;

    public static final int ic_pin_black_48dp = 2131165351;

    public static final int ic_pin_off_black_48dp = 2131165352;

    public static final int ic_pin_off_white_24dp = 2131165353;

    public static final int ic_pin_white_24dp = 2131165354;

    public static final int ic_play = 2131165355;

    public static final int ic_plus_circle_white_18dp = 2131165356;

    public static final int ic_power_settings_new_white_24dp = 2131165357;

    public static final int ic_privacy_display_48dp = 2131165358;

    public static final int ic_privacy_display_orange_48dp = 2131165359;

    public static final int ic_refresh_black_24dp = 2131165360;

    public static final int ic_refresh_white_24dp = 2131165361;

    public static final int ic_remove_white_24dp = 2131165362;

    public static final int ic_reply_white_24dp = 2131165363;

    public static final int ic_restore_page_white_24dp = 2131165364;

    public static final int ic_search_white_24dp = 2131165365;

    public static final int ic_security_white_24dp = 2131165366;

    public static final int ic_settings_white_24dp = 2131165367;

    public static final int ic_stop = 2131165368;

    public static final int ic_support_button = 2131165369;

    public static final int ic_support_button_deployed = 2131165370;

    public static final int ic_switch_camera_white_24dp = 2131165371;

    public static final int ic_visibility_black_24dp = 2131165372;

    public static final int ic_visibility_off_white_24dp = 2131165373;

    public static final int ic_visibility_white_24dp = 2131165374;

    public static final int ic_vpn_key_white_24dp = 2131165375;

    public static final int ic_wrench_white_24dp = 2131165376;

    public static final int ic_zoom_in_white_24dp = 2131165377;

    public static final int ic_zoom_out_white_24dp = 2131165378;

    public static final int mtrl_dialog_background = 2131165379;

    public static final int mtrl_dropdown_arrow = 2131165380;

    public static final int mtrl_ic_arrow_drop_down = 2131165381;

    public static final int mtrl_ic_arrow_drop_up = 2131165382;

    public static final int mtrl_ic_cancel = 2131165383;

    public static final int mtrl_ic_error = 2131165384;

    public static final int mtrl_popupmenu_background = 2131165385;

    public static final int mtrl_popupmenu_background_dark = 2131165386;

    public static final int mtrl_tabs_default_indicator = 2131165387;

    /**
     * The one-step rule still holds this far down: navigation_empty_icon holds 2131165388, which
     * is 198 above the base 2131165190 and matches its place as the 199th field.
     */
    public static final int navigation_empty_icon = 2131165388;

    public static final int notification_action_background = 2131165389;

    public static final int notification_bg = 2131165390;

    public static final int notification_bg_low = 2131165391;

    public static final int notification_bg_low_normal = 2131165392;

    public static final int notification_bg_low_pressed = 2131165393;

    public static final int notification_bg_normal = 2131165394;

    public static final int notification_bg_normal_pressed = 2131165395;

    public static final int notification_icon_background = 2131165396;

    public static final int notification_template_icon_bg = 2131165397;

    public static final int notification_template_icon_low_bg = 2131165398;

    public static final int notification_tile_bg = 2131165399;

    public static final int notify_panel_notification_icon_bg = 2131165400;

    public static final int orange_border_drawable = 2131165401;

    public static final int orange_o = 2131165402;

    public static final int product_logo = 2131165403;

    public static final int progress_bar_drawable = 2131165404;

    /**
     * The nine gesture fields hold 2131165404 plus their numeric suffix, so suffix 5 gives
     * 2131165409 and suffix 9 gives 2131165413. That arithmetic stays true only while no field is
     * inserted among them without renumbering the rest.
     */
    public static final int screen_sharing_gesture_1 = 2131165405;

    public static final int screen_sharing_gesture_2 = 2131165406;

    public static final int screen_sharing_gesture_3 = 2131165407;

    public static final int screen_sharing_gesture_4 = 2131165408;

    public static final int screen_sharing_gesture_5 = 2131165409;

    public static final int screen_sharing_gesture_6 = 2131165410;

    public static final int screen_sharing_gesture_7 = 2131165411;

    public static final int screen_sharing_gesture_8 = 2131165412;

    public static final int screen_sharing_gesture_9 = 2131165413;

    public static final int test_custom_background = 2131165414;

    public static final int tooltip_frame_dark = 2131165415;

    /**
     * The last value, 2131165416, is far below Integer.MAX_VALUE of 2147483647. Extending the
     * sequence by one to 2131165417 for a new field therefore still fits in an int without
     * overflow.
     */
    public static final int tooltip_frame_light = 2131165416;

    static {
        // Runs once when the class is initialized, before any read of
        // ic_double_arrow_right_white_24dp from another class can complete. It supplies
        // 2131165308, the one value between 2131165307 and 2131165309 that the declarations skip.
        ic_double_arrow_right_white_24dp = 2131165308;
    }
}
