/*
 * Declares int constants naming layout entries, in the same form as the drawable constants:
 * compile-time values inlined into any caller, rising in declaration order with no repeats. The
 * values, 2131427328 through 2131427434, lie above every drawable value and below every string
 * value, so none of them equals a value in the other two classes.
 */
package app.resources;

/** Resource file which contains 
 *  all the constants for the defined layout
 *  items. 
 */

public final class Layout {

/**
 * 28 consecutive values run from here to abc_tooltip at 2131427355.
 */
public static final int abc_action_bar_title_item = 2131427328;
public static final int abc_action_bar_up_container = 2131427329;
public static final int abc_action_menu_item_layout = 2131427330;
public static final int abc_action_menu_layout = 2131427331;
public static final int abc_action_mode_bar = 2131427332;
public static final int abc_action_mode_close_item_material = 2131427333;
public static final int abc_activity_chooser_view = 2131427334;
public static final int abc_activity_chooser_view_list_item = 2131427335;
public static final int abc_alert_dialog_button_bar_material = 2131427336;
public static final int abc_alert_dialog_material = 2131427337;
public static final int abc_alert_dialog_title_material = 2131427338;
public static final int abc_cascading_menu_item_layout = 2131427339;
public static final int abc_dialog_title_material = 2131427340;
public static final int abc_expanded_menu_layout = 2131427341;
public static final int abc_list_menu_item_checkbox = 2131427342;
public static final int abc_list_menu_item_icon = 2131427343;
public static final int abc_list_menu_item_layout = 2131427344;
public static final int abc_list_menu_item_radio = 2131427345;
public static final int abc_popup_menu_header_item_layout = 2131427346;
public static final int abc_popup_menu_item_layout = 2131427347;
public static final int abc_screen_content_include = 2131427348;
public static final int abc_screen_simple = 2131427349;
public static final int abc_screen_simple_overlay_action_mode = 2131427350;
public static final int abc_screen_toolbar = 2131427351;
public static final int abc_search_dropdown_item_icons_2line = 2131427352;
public static final int abc_search_view = 2131427353;
public static final int abc_select_dialog_material = 2131427354;
public static final int abc_tooltip = 2131427355;
/**
 * custom_dialog jumps to 2131427359, leaving 2131427356 to 2131427358 unnamed in this class.
 */
public static final int custom_dialog = 2131427359;
/**
 * Six consecutive values, 2131427422 through 2131427427, cover the notification_ names.
 */
public static final int notification_action = 2131427422;
public static final int notification_action_tombstone = 2131427423;
public static final int notification_template_custom_big = 2131427424;
public static final int notification_template_icon_group = 2131427425;
public static final int notification_template_part_chronometer = 2131427426;
public static final int notification_template_part_time = 2131427427;
/**
 * After another gap, three select_dialog_ values follow at 2131427430 to 2131427432, and the last
 * field sits alone at 2131427434.
 */
public static final int select_dialog_item_material = 2131427430;
public static final int select_dialog_multichoice_material = 2131427431;
public static final int select_dialog_singlechoice_material = 2131427432;
public static final int support_simple_spinner_dropdown_item = 2131427434;


}
